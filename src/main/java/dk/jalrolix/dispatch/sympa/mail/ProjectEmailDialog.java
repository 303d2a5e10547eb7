/*
 * Builds a Swing dialog that lists the qualifications a group of service agreements requires,
 * shows each employee's matching certificates as checkboxes, and zips the checked certificate
 * files either for a project e-mail or into a file the user picks. The constructor first merges
 * the needed qualifications, then builds the panels, wiring one checkbox per resolvable
 * certificate into qualcheckboxes. Certificate locations are resolved from a cached property, an
 * explicit url property or a formatted base url, and checked by file existence or an HTTP HEAD
 * request. Local files found under a different name are written back to the employee as a new
 * cached location.
 */
package dk.jalrolix.dispatch.sympa.mail;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.gui.dialogs.DataDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.au.perpos.core.webservice.UrlTools;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;

public class ProjectEmailDialog extends DataDialog {

	protected final Logger log = Logger.getLogger(this.getClass().getName());
	private static final long serialVersionUID = 4700288593963588962L;

	private ServiceManager sm;

	/**
	 * Keyed by employee id; the inner map holds only checkboxes whose certificate location could
	 * be resolved, so disabled boxes are never zipped or counted.
	 */
	private Map<String, Map<QualificationReference, JCheckBox>> qualcheckboxes = new TreeMap<String, Map<QualificationReference, JCheckBox>>();

	private Map<String, Employee> employees;

	private List<ServiceAgreement> serviceAgreements;

	/**
	 * Keyed by qualification reference id, so agreements requiring the same qualification keep
	 * only the last reference seen.
	 */
	private Map<String, QualificationReference> neededQualifications = new TreeMap<String, QualificationReference>();
	private FileZipper fileZipper = new FileZipper();

	/**
	 * Created in the constructor after setupGui has run, so it is still null while the GUI is
	 * built; the checkbox listener reads it only on a click.
	 */
	JButton saveButton;

	public ProjectEmailDialog(JComponent owner, EmailSender emailSender,
			ServiceManager serviceManager,
			List<ServiceAgreement> tripsWithSameId,
			Map<String, Employee> employees) {

		super(owner, "Opret mail til projekt", "Send mail", "Fortryd");
		sm = serviceManager;
		this.employees = employees;
		this.serviceAgreements = tripsWithSameId;
		// Must run before setupGui, which reads neededQualifications both for the summary text and
		// to decide which checkboxes to create.
		findAllNecessaryQualifications();
		setupGui();
		actionButton.addActionListener(e -> {
			String zipFilePath = createZipFile("");
			// The mail is tied to the first agreement, so the list passed in must not be empty;
			// setupGui relies on the same element.
			emailSender.sendEmailToProject(serviceAgreements.get(0), zipFilePath);
			setVisible(false);
		});

		saveButton = new JButton("Gem certifikater");
		saveButton.addActionListener(e -> fileAction());
		buttonPanel.add(saveButton, 1);

		setVisible(true);
	}

	private String zipQualificationDocumentation(
			Map<String, List<QualificationReference>> toSend, String filename) {
		// A TreeMap keyed by full name, so the archive groups paths per employee in name order.
		Map<String, List<String>> pathsByEmplopyee = new TreeMap<>();
		StringBuffer msg = new StringBuffer();

		toSend.forEach((employeeId, qualifications) -> {
			Employee employee = sm.getEmployeeService().getResource(employeeId);
			LinkedList<String> paths = new LinkedList<String>();
			qualifications.forEach(qr -> {
				Qualification q = sm.getQualificationService()
						.getResource(qr.getReferenceId());
				String path = getCertificateURL(employee.getFullName(), q, qr);
				// A fresh map is passed, so any relocated file found here is used for this archive
				// but not saved back to the employee.
				path = getCompleteCertificateURL(qr, path, new HashMap<>());
				if (path == null) {
					// Each unresolved certificate adds one HTML line, and all of them are reported
					// together in a single error dialog after the loop.
					msg.append(q.getName() + "-certifikatet for "
							+ employee.getFullName() + "<br/>");
				} else {
					paths.add(path);
				}
			});
			if (!paths.isEmpty()) {
				pathsByEmplopyee.put(employee.getFullName(), paths);
			}
		});

		if (msg.length() > 0) {
			JOptionPane.showMessageDialog(this, "<html>Kunne ikke finde:<br/>"
					+ msg + "</html>", "Certifikater kan ikke vedhæftes",
					JOptionPane.ERROR_MESSAGE);
		}

		File f = filename != null ? new File(filename + ".zip") : new File(
				"certificates.zip");
		// Returns null without writing an archive when no selected certificate resolved, which is
		// what callers receive for nothing zipped.
		return pathsByEmplopyee.isEmpty() ? null : fileZipper.zipFile(
				pathsByEmplopyee, f, true);

	}

	/**
	 * Creates a new zip file with the selected certificates.
	 * @param filename
	 * @return the path of the zip file, or null if nothing was zipped
	 */
	private String createZipFile(String filename) {
		// Every employee id gets an entry, possibly with an empty list when none of their boxes is
		// checked; those produce no paths later.
		Map<String, List<QualificationReference>> toSend = qualcheckboxes
				.entrySet()
				.stream()
				.collect(
						Collectors.toMap((e) -> e.getKey(), entry -> getSelectedQualifications(entry
								.getValue())));

		String zipFilePath = zipQualificationDocumentation(toSend, filename);

		return zipFilePath;
	}

	private List<QualificationReference> getSelectedQualifications(
			Map<QualificationReference, JCheckBox> map) {
		return map.entrySet().stream().filter(e -> e.getValue().isSelected())
				.map(e -> e.getKey()).collect(Collectors.toList());
	}

	protected void fileAction() {
		JFileChooser fileChooser = new JFileChooser();

		fileChooser.setCurrentDirectory(new File(System
				.getProperty("user.home")));

		// The archive path is the chosen file's absolute path plus ".zip"; the returned path is
		// not used, and the dialog hides without sending mail.
		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fileChooser.getSelectedFile();
			System.out.println("Selected file: " + selectedFile.getAbsolutePath());
			createZipFile(selectedFile.getAbsolutePath());
			setVisible(false);
		}
		
	}

	private JPanel getBorderedJPanel() {
		JPanel p = new JPanel();
		p.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		return p;
	}

	private String getRequiredQualificationsAsString() {
		if (neededQualifications.isEmpty()) {
			// Shown in the read-only text area when none of the agreements requires a
			// qualification.
			return "Ingen";
		}

		String s = "";
		for (QualificationReference qr : neededQualifications.values()) {
			if (s.length() > 0) {
				s += "\n";
			}
			// Each needed qualification goes on its own line, rendered with the qualification
			// looked up by reference id.
			s += QualificationReference.toString(sm
					.getQualificationService()
					.getResource(qr.getReferenceId()), qr);
		}

		return s;
	}

	private void findAllNecessaryQualifications() {
		for (ServiceAgreement s : serviceAgreements) {
			for (QualificationReference qr : QualificationUtil
					.getNeededQualifications(s)) {
				neededQualifications.put(qr.getReferenceId(), qr);
			}
		}
	}

	private JLabel getField(String title, String value) {
		return new JLabel("<html><b>" + title + "</b>: " + value + "</html>");
	}

	protected void setupGui() {

		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));

		p.add(getField("Projekt", serviceAgreements.get(0).getCustomer()
				.getFullName()));
		p.add(getField("Tur", serviceAgreements.get(0).getDescription()));
		p.add(getField("Krævede kompetencer", ""));

		JTextArea textarea = new JTextArea();
		textarea.setEditable(false);
		String text = "";
		text += this.getRequiredQualificationsAsString();
		textarea.setText(text);
		textarea.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		p.add(textarea);

		if (!neededQualifications.isEmpty()) {
			p.add(getField("Vælg nedenfor de certifikater der skal vedhæftes",
					""));
			p.add(new JLabel());

			final ActionListener cblistener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Both buttons track the same condition, so neither can start an action with
					// nothing checked.
					actionButton.setEnabled(isAnyCheckBoxOn());
					saveButton.setEnabled(isAnyCheckBoxOn());
				}

			};

			for (String empId : employees.keySet()) {
				Map<QualificationReference, String> updates = new HashMap<>();
				Map<QualificationReference, JCheckBox> qIdCheckBoxMap = new HashMap<QualificationReference, JCheckBox>();
				Employee employee = employees.get(empId);
				JLabel namelabel = new JLabel("<html><b>"
						+ employee.getFullName() + ":</b></html>");
				namelabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
				JPanel qPanel = getBorderedJPanel();
				qPanel.add(namelabel);
				Set<QualificationReference> empQualificationRefs = QualificationUtil
						.getQualifications(employees.get(empId));

				for (QualificationReference empQualRef : empQualificationRefs) {

					Qualification empQual = sm
							.getQualificationService().getResource(
									empQualRef.getReferenceId());
					String qualName = QualificationReference.toString(empQual,
							empQualRef);
					// A checkbox appears only when the employee holds a needed reference id and
					// the employee's qualification fulfills the required reference.
					boolean isNeeded = neededQualifications.containsKey(empQualRef.getReferenceId()) && empQual.fulfills(empQualRef, neededQualifications.get(empQualRef.getReferenceId()));
					if (isNeeded) {
						// Passing isNeeded, which is true here, makes each box start checked.
						JCheckBox cb = new JCheckBox(qualName,
								isNeeded);
						qPanel.add(cb);

						String path = getCertificateURL(employee.getFullName(),
								empQual, empQualRef);
						String completePath = getCompleteCertificateURL(
								empQualRef, path, updates);
						String msg = "?";
						if (completePath != null) {
							cb.addActionListener(cblistener);
							qIdCheckBoxMap.put(empQualRef, cb);
							

							// The part after the last dot is shown when it is at most five
							// characters, e.g. "file:/certs/a.pdf" shows "pdf"; a longer tail
							// shows the whole path, and split yields an empty array for a string
							// of only dots, giving null.
							String postfix = new LinkedList<String>(Arrays
									.asList(completePath.split("\\."))).peekLast();
							if (postfix != null && postfix.length() <= 5) {
								msg = postfix;
							} else {
								msg = completePath;
							}
						} else {
							// Distinguishes no configured location from a location that could not
							// be reached; the box stays visible but disabled and is never added to
							// the map.
							msg = ((path == null) ? "Certifikat ikke angivet"
									: "Ingen adgang til certifikat: " + path);
							cb.setEnabled(false);
						}
						cb.setText(qualName + " [" + msg + "]");
					}
				}
				
				// Persists any certificate files found under a different name during this
				// employee's loop.
				updateCertificatePath(employee, updates);

				// Only the name label was added, so the employee holds none of the needed
				// qualifications.
				if (qPanel.getComponentCount() == 1) {
					qPanel.add(new JLabel("Har ingen af turens krævede kompetencer."));
				}

				qualcheckboxes.put(employee.getId(), qIdCheckBoxMap);
				// One row per component in a single column, computed after all labels and boxes
				// are added.
				qPanel.setLayout(new GridLayout(qPanel.getComponentCount(), 1));
				qPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
				p.add(qPanel);
			}

			// Boxes start checked, so the send button is enabled exactly when at least one
			// certificate resolved.
			actionButton.setEnabled(isAnyCheckBoxOn());

		}
		this.setMiddlePanel(p);
		packSizeAndPosition();
	}

	/**
	 * Get the certificate url of a certificate
	 * @param employeeName
	 * @param q
	 * @param qr
	 * @return the url given on the qualification reference or built from the
	 *         configured base url, or null if neither is available
	 */
	public String getCertificateURL(String employeeName, Qualification q,
			QualificationReference qr) {
		// A non-blank url property on the reference overrides the configured base url.
		String hardcoded = qr.getProperty("url");
		if (hardcoded != null && hardcoded.trim().length() > 0) {
			return hardcoded;
		}

		String baseurl = sm.getGuiProperty("certificates_baseurl", "");
		if (!baseurl.isEmpty()) {
			// The base url is a format pattern receiving the employee's full name and the
			// qualification name as its two arguments.
			return String.format(baseurl, employeeName, q.getName());
		}

		return null;
	}

	private String getAndCheckCachedCertificateURL(QualificationReference qr)
			throws IOException {
		String cached = qr.getProperty("cachedFileUrl");
		if (cached != null) {
			URL url = UrlTools.toURL(cached);
			if (isLocalFile(url)) {
				// A cached local path counts only while the file still exists; otherwise the
				// method falls through to null.
				if (new File(url.getFile()).exists()) {
					return cached;
				}
			} else {
				if (exsistsURL(url)) {
					return cached;
				}
			}
		}
		return null;
	}

	private boolean exsistsURL(URL url) throws IOException {
		// We assume that the file does not exist unless the server answers 200 OK
		URLConnection con = url.openConnection();
		// Non-HTTP connections, including file URLs with a host, are reported as absent.
		if (con instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) con;
			// Redirects are not followed for this connection, so a redirect answer counts as
			// absent here.
			http.setInstanceFollowRedirects(false);
			http.setRequestMethod("HEAD");
			return http.getResponseCode() == HttpURLConnection.HTTP_OK;
		}
		return false;
	}

	/**
	 * Resolves the certificate location. A still valid cached location on the
	 * qualification reference takes precedence over the given url or path. For
	 * local files that do not exist, a file in the same directory whose name
	 * starts with the wanted name is searched for; a file found this way is
	 * recorded in the updates map.
	 * 
	 * @return the existing url or path, or null if none could be found
	 */
	public String getCompleteCertificateURL(QualificationReference qr,
			String URLName, Map<QualificationReference, String> updates) {
		try {
			String cached = getAndCheckCachedCertificateURL(qr);
			if (cached != null) {
				// The cached location replaces the given one entirely, even if URLName was null.
				URLName = cached;
			}

			URL url = getUrl(URLName);

			if (url == null) {
				return null;
			} else if (isLocalFile(url)) {

				File candidate = new File(url.getFile());
				if (candidate.exists()) {
					return URLName;
				} else {
					// Example: if "/certs/anna.pdf" is missing, files in "/certs" starting with
					// "anna.pdf" are tried first, then any starting with "anna".
					String file = findFile(candidate, false);
					if (file != null) {
						// Recording the found file lets updateCertificatePath store it as the
						// cached location, so the next lookup hits it directly.
						updates.put(qr, file);
						return file;
					} else {
						return null;
					}
				}
			} else {
				if (!exsistsURL(url)) {
					return null;
				}
				return URLName;
			}

		} catch (Exception e) {
			// Any failure, including a malformed URL or a network error, is treated as an
			// unavailable certificate.
			e.printStackTrace();
			return null;
		}
	}

	private URL getUrl(String URLName) throws MalformedURLException {
		URL url = null;
		if (URLName != null) {
			try {
				url = UrlTools.toURL(URLName);
			} catch (MalformedURLException ex) {
				// A plain path that is not a valid URL is retried with a file protocol prefix; a
				// second failure propagates to the caller.
				url = UrlTools.toURL(UrlTools.getFilePathWithProtocol(URLName));
			}
		}
		return url;
	}

	private void updateCertificatePath(Employee employee,
			Map<QualificationReference, String> paths) {
		Set<QualificationReference> qualifications = QualificationUtil
				.getQualifications(employee);
		Set<QualificationReference> updates = new HashSet<>();
		paths.forEach((qr, path) -> {
			// Only references still present in the employee's qualification set are rewritten;
			// others in the map are skipped.
			if (qualifications.remove(qr)) {
				Map<String, String> properties = qr.getProperties();
				properties.put("cachedFileUrl", path);
				// The reference is rebuilt with the same id and the properties now carrying
				// cachedFileUrl, then swapped in for the removed one.
				QualificationReference updated = new QualificationReference(qr
						.getReferenceId(), properties);
				updates.add(updated);
			}
		});

		if (!updates.isEmpty()) {
			qualifications.addAll(updates);
			Map<String, String> propertyUpdate = new TreeMap<>();
			// The whole qualification set, not just the changed entries, is written into a fresh
			// property map for the replacement employee.
			QualificationUtil.setQualifications(propertyUpdate, qualifications);
			Employee update = EmployeeFactory.createEmployee(employee.getId(),
					employee.getFullName(),
					Arrays.asList(new GeoLocation[] { employee.getGeoLocation() }),
					propertyUpdate);
			// The replacement keeps id, name and the single geo location, and is stored with a
			// version modifier derived from the employee's current version.
			sm.getEmployeeService().setResource(update,
					sm.getVersionModifier(employee.getVersion()));
		}
	}

	private String findFile(File f, boolean ignoreExtension) {
		File dir = f.getParentFile();
		String[] list = dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				String pattern = f.getName();
				int l = pattern.lastIndexOf('.');
				// A dot at index zero is not treated as an extension separator, so names like
				// ".pdf" are matched whole.
				if (ignoreExtension && l > 0) {
					pattern = pattern.substring(0, l);
				}
				return name.startsWith(pattern);
			}
		});
		if (list != null && list.length > 0) {
			// The first matching entry wins; File.list gives no guaranteed order, so with several
			// matches the choice is not defined by name.
			String path = new File(dir, list[0]).getAbsolutePath();
			return UrlTools.getFilePathWithProtocol(path);

		} else if (!ignoreExtension) {
			// Recurses once with the extension stripped; the second call has ignoreExtension set,
			// so it cannot recurse again.
			return findFile(f, true);
		}
		return null;
	}

	/**
	 * Returns true iff the given url is of a local file, i.e. uses the file
	 * protocol and has no host.
	 * 
	 * @param url
	 *            URL
	 * @return true if the URL represents a local file.
	 */
	public static boolean isLocalFile(URL url) {
		String scheme = url.getProtocol();
		return "file".equalsIgnoreCase(scheme) && !hasHost(url);
	}

	/**
	 * Checks if the URL has a host that is not the empty String.
	 * 
	 * @param url
	 *            a URL
	 * @return true iff the URL has a host that is not the empty String.
	 */
	public static boolean hasHost(URL url) {
		String host = url.getHost();
		return host != null && !"".equals(host);
	}

	protected boolean isAnyCheckBoxOn() {
		// Only boxes stored in qualcheckboxes are checked, so disabled certificate boxes never
		// enable the buttons.
		return qualcheckboxes.values().stream()
				.flatMap(l -> l.values().stream())
				.anyMatch(p -> p.isSelected());
	}

}
