/*
 * Maps rota visits to and from the "rotavisits" SQL table and its history table. On write, visit
 * fields go to columns, and the When goes with the other properties into one encoded properties
 * column. On read, every column is captured from the ResultSet at once. The returned builder later
 * resolves the customer and service agreement through the services and fills in anything older
 * rows lack: the When, the frequency, the customer id and the anchor date. The schema statements
 * and the numbered migrations describe how the table changed over time.
 */
package dk.jalrolix.dispatch.rota.storage;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.database.sql.SQLResourceDatabase;
import dk.jalrolix.dispatch.encoding.EncoderFactory;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.rota.impl.RotaVisitImpl;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.DayGroup;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.DeviatingWhen;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitUndefined;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceBuilder;
import dk.jalrolix.dispatch.version.Version;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

public class RotaVisitDatabase extends SQLResourceDatabase<RotaVisit>{
	
	/**
	 * An optionally negative integer; a "firstdate" property matching this is read as a legacy day
	 * offset rather than a formatted date.
	 */
	private static final String ANCHORDATE_PRE2_FORMAT = "-?\\d+";
	/**
	 * Property key set on visits whose firstdate was missing, empty or all digits, marking them as
	 * migrated when they are built.
	 */
	public static final String PRE_VERSION2 = "preVersion2";
	private ServiceAgreementService serviceAgreementService;
	private CustomerService customerService;
	
	public RotaVisitDatabase(Database connection, CustomerService customerService, ServiceAgreementService serviceAgreementService) {
		super(connection,"rotavisits",true);
		this.customerService = customerService;
		this.serviceAgreementService = serviceAgreementService;
	}

	@Override
	public Class<? extends AbstractResource> getResourceType() {
		return RotaVisit.class;
	}

	@Override
	public boolean isDeletedExcluded() {
		return true;
	}

	@Override
	public String getSourceColumnName(Class<? extends AbstractResource> sourceType) {
		// Any source type other than ServiceAgreement or Customer gets routeid, so the Route
		// branch gives the same result as the default.
		String name = "routeid"; //default
		if(sourceType.equals(ServiceAgreement.class)) {
			name = "serviceagreement";
		}
		else if(sourceType.equals(Customer.class)) {
			name = "customerid";
		}
		else if(sourceType.equals(Route.class)) {
			name = "routeid"; 
		}
		return name;
	}

	@Override
	protected Map<String, Object> getResourceSpecificValues(RotaVisit rv) {
		Map<String, Object> values = new TreeMap<>();
		// Always written as -1; on read, getAnchorDate treats day -1 like day 0 when firstdate is
		// absent.
		values.put("day", -1); //no longer used
		values.put("routeid", rv.getRoute());
		values.put("time", rv.when().getFrom());
		values.put("serviceagreement", rv.getServiceAgreementId());
		values.put("customerid", rv.getCustomerId());
		values.put("tentative", rv.getVersion().isTentative() ? 1:0);
		values.put("daygroup", null); //daygroup no longer used
		// Copied so that adding "when" and removing "markedForDeletion" leave the visit's own
		// properties untouched; getWhen decodes this "when" entry first on read.
		TreeMap<String, String> properties = new TreeMap<>(rv.getProperties());

		//Encode when object into properties
		properties.put("when", EncoderFactory.encode(When.class, rv.when()));
		properties.remove("markedForDeletion");
		values.put("properties", getDatabase().encodeProperties(properties, getCompressionMode()));
		return values;
	}

	@Override
	protected ResourceBuilder<RotaVisit> getResourceBuilder(ResultSet res) throws SQLException {
		// Every column is read here, outside the returned lambda, so the builder does not depend
		// on the ResultSet's position when it runs.
		Map<String, String> properties = getDatabase().decodeProperties(res.getString("properties"));
		ResourceFamilyMemberType familyType = RotaVisitFamilyUtil.getType(properties);
		final String visitId = res.getString("id");
		// For Parent family members saId is null, while saColumn keeps the raw column value;
		// getCustomerIdByServiceAgreement uses that raw value directly as the customer id for
		// parents.
		final String saId = getServiceAgreementId(res, familyType);
		final String saColumn = res.getString("serviceagreement");
		final String customerIdColumn = res.getString("customerId"); //can be null before upgrade to v4
		final String routeId = res.getString("routeid");
		final int day = res.getInt("day");
		final int time = res.getInt("time");
		boolean tentative = res.getInt("tentative") == 1 ? true:false;
		final String dg = res.getString("daygroup");
		String encoded = properties.get("firstdate");
		
		// Parsed eagerly, so a malformed firstdate makes getResourceBuilder itself throw
		// SQLException rather than the builder.
		final LocalDate anchorDateEncoded = getEncodedAnchorDate(encoded);
		
		final Version version = getVersion(res, tentative);
		return () -> {
			// Used only when the customerId column is null: a Parent takes saColumn as its id, and
			// other rows take the agreement's customer id, or null if there is no agreement.
			String customerId = Optional.ofNullable(customerIdColumn).orElseGet(() -> getCustomerIdByServiceAgreement(saColumn, familyType)); //can occur upon upgrade to version == 4 
			ServiceAgreement sa = getServiceAgreement(saId);
			
			Customer c;
			// The agreement's customer wins; customerId only decides the customer when no
			// agreement was found or the row is a Parent.
			if(sa!=null) { //A service agreement can get deleted
				c = sa.getCustomer();
			}
			else { //Resolve
				c = customerService.getResource(customerId);
			}
			
			// The time column is used as the from-time only when the properties hold no encoded
			// When.
			When when = getWhen(properties, saId, time);
			
			//apply daygroup. Bring back if needed
			if(dg != null){
				setDeviationProperty(dg, when, properties, sa);
			}
			
			//apply frequency
			setFrequency(properties, saId);
			// setFrequency runs first, so the properties always hold a frequency by the time it is
			// read here.
			VisitFrequency freq = RotaUtil.getFrequency(properties);
			
			// Placed after the frequency is settled because legacy anchor dates are rounded to the
			// frequency period.
			LocalDate anchorDate = getAnchorDate(encoded, anchorDateEncoded, day, freq);
			
			// Differs from the anchor test for negative values: "-5" takes the offset path in
			// getAnchorDate but is not flagged here, since \d+ has no minus sign.
			if(isPreVersion2(encoded)) {
				properties.put(PRE_VERSION2, Boolean.TRUE.toString()); //Store that visit is migrated
			}
			RotaVisit visit = new RotaVisitImpl(visitId, 
										   		c,
										   		sa, 
										   		anchorDate,
										   		routeId,
										   		when,
										   		properties,
										   		version);
			return visit;
		};
	}

	private String getServiceAgreementId(ResultSet res, ResourceFamilyMemberType familyType) throws SQLException {
		String id = res.getString("serviceagreement");
		// Parents get no agreement, so the builder resolves their customer from the customerId
		// column or its fallback.
		if(familyType == ResourceFamilyMemberType.Parent) {
			id = null; //Do not set serviceAgreement when parent
		}
		return id;
	}

	private String getCustomerIdByServiceAgreement(String saId, ResourceFamilyMemberType familyType) {
		String id = null;
		if(familyType == ResourceFamilyMemberType.Parent) {
			id = saId;
		}
		else if(saId != null) {	//get		
			ServiceAgreement sa = getServiceAgreement(saId);
			if(sa != null) {
				id = sa.getCustomerId();
			}
		}
		return id;
	}

	private boolean isPreVersion2(String encoded) {
		// A value with any non-digit character, including a leading minus, gives false.
		return encoded == null || encoded.isEmpty() || encoded.matches("\\d+");
	}

	private LocalDate getEncodedAnchorDate(String encoded) throws SQLException {
		LocalDate anchorDateEncoded;
		// Missing, empty and integer values yield null. Anything else must parse as a date, or it
		// is logged and rethrown as SQLException.
		if(encoded == null || encoded.isEmpty() || encoded.matches(ANCHORDATE_PRE2_FORMAT)) {
			anchorDateEncoded = null; //If we have no encoding, we have no date!
		}
		else {
			try {
				anchorDateEncoded = DateFormatter.parseDateOnly(encoded);
			} catch (ParseException e) {
				String msg = "RotaVisit error. Could not parse rota visit anchor offest, encoding=" + encoded;
				log.log(Level.SEVERE, msg, e);
				throw new SQLException(msg);
			}
		}
		return anchorDateEncoded;
	}

	private LocalDate getAnchorDate(String encoded, LocalDate encodedDate, int day, VisitFrequency freq) {
		LocalDate date;
		if(encoded == null || encoded.isEmpty()) {
			// A missing firstdate with day -1, the value current writes store, is handled as day
			// 0.
			if(day != -1) { //Legacy migration
				date = getAnchorDateForPreVerison2RotaVisits(freq, day);
			}
			else {
				date = getAnchorDateForPreVerison2RotaVisits(freq, 0);
			}
		}
		else if(encoded.matches(ANCHORDATE_PRE2_FORMAT)) { //Legacy migration. Encoded value is an offset
			// Throws NumberFormatException if the digits exceed the int range.
			int offset = Integer.parseInt(encoded);
			date = getAnchorDateByOffset(day, offset,freq); 
		}
		else {
			date = encodedDate;
		}
		return date;
	}

	private LocalDate getAnchorDateByOffset(int day, int offset, VisitFrequency freq) {
		LocalDate firstDate;
		// Offsets above 1000 are taken as absolute: offset 1500 with day 3 gives
		// RotaVisitFactory.getAnchorDate(1503). Smaller offsets are ignored, and the date is
		// rounded from day alone.
		if(offset > 1000) {
			firstDate = RotaVisitFactory.getAnchorDate(offset+day); //If offset bigger than 1000 then it is from a newer version of the rota schedule
		}
		else {
			firstDate = getAnchorDateForPreVerison2RotaVisits(freq, day);
		}
		return firstDate;
	}

	/**
	 * Finds the first date, counting from the day's base anchor, that falls on a multiple of the
	 * period and is no earlier than today. For example, every 2 weeks gives a period of 14; d=30
	 * gives delta 2, d becomes 28 and then 42, so the result is firstDate+42. With d=28, delta is
	 * 0 and the result is today.
	 */
	private LocalDate getAnchorDateForPreVerison2RotaVisits(VisitFrequency frequency, int day) {
		LocalDate firstDate = RotaVisitFactory.getAnchorDate(day);
		int every = frequency.every();
		
		switch(frequency.getKind()) {
			case EveryNthWeek:		every *= 7; break;
			case EveryNthDay: 		break;
			// Frequencies that are neither every-nth-week nor every-nth-day simply anchor on
			// today.
			default: 				return LocalDate.now();
		}
		
		long d = ChronoUnit.DAYS.between(firstDate, LocalDate.now());
		long delta = d%every;
		d = d-delta;
		if(delta!=0) d+=every; 
		
		return firstDate.plusDays(d);		
	}

	private ServiceAgreement getServiceAgreement(String id) {
		// A null id returns null without a lookup; an id the service cannot find is logged and
		// also yields null.
		ServiceAgreement sa = null;
		if(id!=null) {
			sa = serviceAgreementService.getResource(id);
			if(sa==null) {
				log.severe("Could not look up service agreement with id ("+id+")."); //Serious cause this should not happen provided referential integrity
			}
		}
		return sa;
	}
	
	private When getWhen(Map<String, String> properties, String saId, int from) {
		// A stored When wins. Otherwise the From value is the time column, and the duration is the
		// agreement's, or 0 without one.
		When when = EncoderFactory.decode(When.class, properties.get("when"));
		if(when == null) {
			ServiceAgreement sa = saId!=null ? getServiceAgreement(saId): null;
			if(sa!=null) {
				when = new When(from, Integer.valueOf(sa.getDuration()));
			}
			else {
				when = new When(from,Integer.valueOf(0));
			}
		}
		return when;
	}
	
	private void setFrequency(Map<String, String> properties, String saId) {
		// An existing frequency is never overwritten. Without an agreement, the frequency is
		// marked undefined.
		if(!properties.containsKey("frequency")) {
			ServiceAgreement sa = saId!=null ? getServiceAgreement(saId): null;
			if(sa!=null) {
				RotaUtil.setFrequency(properties, sa.getVisitFrequency());
			}
			else { //rota visit with no freq nor service agreement
				RotaUtil.setFrequency(properties, VisitUndefined.getInstance());
			}
		}
	}
	
	/** Bring back if needed **/
	private void setDeviationProperty(String dg, When when, Map<String, String> properties, ServiceAgreement sa) {
	
		// Deviations already in the properties take precedence, since days already present are
		// skipped below.
		Map<DayOfWeek, DeviatingWhen> deviations = RotaUtil.getWhenDeviation(properties, when);
		
		for(DayGroup g: DayGroup.getDayGroups()) {
			// Only the first group whose name equals dg is applied. If none matches, the
			// deviations are written back unchanged.
			if(g.name().equals(dg)) {
				for(DayOfWeek d : g.days()) { //Construct deviations
					if(deviations.containsKey(d)) continue;
					// Without an agreement every day in the group is added; with one, only the
					// days its visit hours accept.
					if(sa == null || sa.getVisitHours().acceptsDay(d)) {
						 deviations.put(d, new DeviatingWhen(when, null, null)); //null, null means that the rota visit has not been deviated more than provided by the day group!
					}
				}
				break;
			}
		}
		RotaUtil.setWhenDeviations(properties,deviations);
	}

	@Override
	public String[] getTableCreationStatements() {
		// The layout before migration 1: keyed by rotaid, visitid and version, with no customerId
		// column. Migration 2 replaces the key with id, and migration 4 adds customerId.
		String tables[] = {"CREATE TABLE "+tableName+" (rotaid $VARCHAR128$ NOT NULL, "
									+ "visitid $VARCHAR128$ NOT NULL, routeid $VARCHAR128$ NOT NULL , "
									+ "day INTEGER, daygroup $VARCHAR32$, time INTEGER , serviceagreement $VARCHAR128$ , "
									+ "properties $CLOB$ , tentative INTEGER , version INTEGER , versiondate $TIMESTAMP$ , editor $VARCHAR1024$ , versionstate $VARCHAR32$ , "
									+ "PRIMARY KEY (rotaid, visitid, version))",
							
							   getDBSpecificStatement("CREATE SEQUENCE "+tableName+"_vs START WITH 1 INCREMENT BY 1")
							  };
		return tables;		
	}
	//Migration and indexes:
	private final String[] migrate_0To1 = {"create index route_index ON "+ tableName+" (routeid)","UPDATE "+tableName+" SET version = 1"};
	
	/**
	 * Copies all rows into the history table, then deletes all but the highest version of each
	 * visitid, then rebuilds the main table keyed by id alone. It drops rotaid and renames visitid
	 * to id. The order matters: history must be filled before the delete so older versions
	 * survive, and the delete must precede the temp insert or duplicate ids would break the id
	 * primary key. The delete compares version and visitid joined by '@'; for visit x with
	 * versions 1, 2 and 3, rows "1@x" and "2@x" go.
	 */
	private final String[] migrate_1To2 = {"CREATE TABLE "+tableNameHistory+" (id $VARCHAR128$ NOT NULL, "
										   								+ "routeid $VARCHAR128$ NOT NULL , "
																		+ "day INTEGER, daygroup $VARCHAR32$, time INTEGER , "
																		+ "serviceagreement $VARCHAR128$ , "
																		+ "properties $CLOB$ , tentative INTEGER , version INTEGER , "
																		+ "versiondate $TIMESTAMP$ , editor $VARCHAR1024$ , versionstate $VARCHAR32$ , "
																		+ "PRIMARY KEY (id, version) )",
			
			//Copy table data to history and delete older versions of each rota visit
			
			"INSERT INTO  "+tableNameHistory+" (id, routeid, day, daygroup, time, serviceagreement, properties, version, versiondate, editor, versionstate) SELECT visitid, routeid, day, daygroup, time, serviceagreement, properties, version, versiondate, editor, versionstate FROM "+tableName,
			"DELETE FROM "+tableName+" WHERE (version || '@' || visitid) IN (select (s1.version || '@' || s1.visitid) from "+tableName+" s1 inner join (select visitid,max(version) as version from "+tableName+" group by visitid) s2 on s1.visitid = s2.visitid AND s1.version < s2.version)",
			//Main table is then recreated with id as key and filled
			"CREATE TABLE "+tableName+"_temp (id $VARCHAR128$ NOT NULL, routeid $VARCHAR128$ NOT NULL , "
			+ "day INTEGER, daygroup $VARCHAR32$, time INTEGER , serviceagreement $VARCHAR128$ , "
			+ "properties $CLOB$ , tentative INTEGER , version INTEGER , versiondate $TIMESTAMP$ , editor $VARCHAR1024$ , versionstate $VARCHAR32$ , "
			+ "PRIMARY KEY (id) )",
			"INSERT INTO  "+tableName+"_temp (id, routeid, day, daygroup, time, serviceagreement, properties, version, versiondate, editor, versionstate) SELECT visitid, routeid, day, daygroup, time, serviceagreement, properties, version, versiondate, editor, versionstate FROM "+tableName,
			"DROP TABLE "+tableName,
			"ALTER TABLE "+tableName+"_temp RENAME TO "+tableName,
			"$VACUUM$"};
	/**
	 * Rows written before this migration keep a null customerId, which the builder fills at read
	 * time from the service agreement column.
	 */
	private final String[] addCustomerColumn = {"ALTER TABLE "+tableName+" $ADD COLUMN$ customerId $VARCHAR128$",
										 	    "ALTER TABLE "+tableNameHistory+" $ADD COLUMN$ customerId $VARCHAR128$",
										 	    "CREATE INDEX "+ tableName+"cid_idx ON "+ tableName+" (customerId)"};
	private final String addServiceAgreementIndex[] = {"CREATE INDEX "+ tableName+"sa_idx ON "+ tableName+" (serviceagreement)"};
	private final String addRouteIndex[] = {"CREATE INDEX "+ tableName+"rt_idx ON "+ tableName+" (routeid)",
												 "CREATE INDEX "+ tableNameHistory+"rt_idx ON "+ tableNameHistory+" (routeid)"};
	private final String[] addVersionDateIndex = {"CREATE INDEX "+tableNameHistory+"versiondate_idx ON "+tableNameHistory+" (id, version, versiondate)"};
	
	@Override
	public SortedMap<Integer, String[]> getMigrationStatements() {
		// Keys are schema versions. The TreeMap keeps them ascending whatever the put order, so 9
		// precedes 10 although 10 is added first. Version 10 exists only on SQLite.
		TreeMap<Integer, String[]> map = new TreeMap<>();
		map.put(1, migrate_0To1);
		map.put(2, migrate_1To2);
		map.put(3, getAddProcessingColumn());
		map.put(4, addCustomerColumn);
		map.put(5, getAddTimestampIndex());
		map.put(6, addServiceAgreementIndex);
		map.put(7, addRouteIndex);
		map.put(8, getAddProcessingIndex());
		if(getDatabase().isSQLite()) {
			map.put(10,getAddCombinedVersionProcessingIndex());
		}
		map.put(9,addVersionDateIndex);
		return map;
	}
}
