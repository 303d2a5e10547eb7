package dk.jalrolix.dispatch.sympa.gui.workplan;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JComponent;

/**
 * An abstract controller to load resources in to the work plan
 *
 * @param <R> - the type of resources handled by a given class
 */
public abstract class ResourcePeriodHandler<R extends AbstractResource>  {
	

	protected ServiceManager serviceManager;
	protected R assignedResource;
	
	LocalDate loadFrom;
	LocalDate loadTo;
	
	protected JComponent owner;

	/**
	 * One pool of 20 threads is shared by every handler instance.
	 */
	private static final  ExecutorService executor = Executors.newFixedThreadPool(20);
	protected Future<?> task;
	private final Object refreshLock = new Object();
	private final AtomicLong generation = new AtomicLong();

	public ResourcePeriodHandler(ServiceManager serviceManager, JComponent owner) {
		this.serviceManager = serviceManager;
		this.owner = owner;
	}
	
	/**
	 * This method should handle the actual updates to the data fields
	 * @param resource
	 */
	protected abstract void refreshByResource(R resource);

	/**
	 * The loaded range only grows. If 1 to 10 March is loaded, asking for 5 to 15 reloads 1 to 15,
	 * while 3 to 8 does nothing.
	 */
	public void setPeriod(LocalDate from, LocalDate to) {
		boolean reload = false;
		if (loadFrom==null || from.isBefore(loadFrom)){
			reload = true;
			this.loadFrom = from;
		} 
		if (loadTo==null || to.isAfter(loadTo)){
			reload = true;
			this.loadTo = to;
		}
		if (reload) requestUpdate();
	}
	/**
	 * Request and update of the resource. Does nothing if the resource is null, or no period is set. 
	 * The update will be done on the executor thread or if the thread is already busy cancle current operation.  
	 */
	public void requestUpdate(){
		if (assignedResource != null && loadFrom != null &&  loadTo != null) {
			// cancel(true) only interrupts the running task. Refreshes are run one at a time,
			// and a refresh that has been superseded by a later request is skipped.
			if (task!=null && !task.isDone()) {
				task.cancel(true);	
			}
			// The period is taken when the request is submitted.
			final long gen = generation.incrementAndGet();
			final LocalDate from = loadFrom;
			final LocalDate to = loadTo;
			task = executor.submit(()-> {
				synchronized (refreshLock) {
					if (gen == generation.get()) refresh(from,to);
				}
			});
		}
		
	}

	protected abstract void refresh(LocalDate from, LocalDate to);
}
