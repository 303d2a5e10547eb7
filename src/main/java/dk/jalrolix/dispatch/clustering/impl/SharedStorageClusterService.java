package dk.jalrolix.dispatch.clustering.impl;

import com.google.common.base.Preconditions;

import dk.jalrolix.dispatch.clustering.ClusterService;
import dk.jalrolix.dispatch.clustering.ElectionStorage;
import dk.jalrolix.dispatch.clustering.NodeIdentifier;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.au.perpos.core.events.Event;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.EventHandlerCollection;
import dk.au.perpos.core.events.ValueEventArgs;

import java.time.Instant;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Cluster configuration based on a simple leader election done using a shared storage.
 * 
 * The leader election is implemented by keeping {@link ElectionStorage} to
 * persist the current leaders info.
 * 
 * Periodically this implementation will ask to be elected as the current leader.
 * In the case where the leader is already elected the time since the last
 * update of the {@link ElectionStorage} will be updated with the new last active
 * time.
 * 
 * If the current leader has not renewed its election within the TTL another
 * node may be elected as the new leader.
 * 
 *
 */
public final class SharedStorageClusterService implements ClusterService {
	
	private static final Logger log = 
			Logger.getLogger(SharedStorageClusterService.class.getName());

	private ScheduledExecutorService timer;
	
	private final NodeIdentifier identifier;
	
	private volatile boolean isLeader = false;
	
	private final ElectionStorage storage;
	
	// Time when the election process was last run
	private volatile Instant lastElection = Instant.now();
	
	private final EventHandlerCollection<ValueEventArgs<Boolean>> leaderChanged = new EventHandlerCollection<>();
	
	// The tenant id that the cluster is managing
	private final String tenantId;

	// Determine if the cluster service is running
	private volatile boolean running = false;
	
	public SharedStorageClusterService(PropertyService propertyService, 
			ElectionStorage storage,
			NodeIdentifier identifier) {
		
		this.storage = storage;
		this.identifier = identifier;
		this.tenantId = propertyService.getTenantId();
	}
	
	@Override
	public NodeIdentifier getNodeId() {
		return identifier;
	}

	@Override
	public boolean isLeader() {
		// If the election has not run within the TTL this node is not
		// regarded as the leader.
		if (!Instant.now().minus(storage.getTTL()).isBefore(lastElection)) {
			// Reached when lastElection is at or before now minus the TTL, e.g. a 20 s TTL with
			// the last round 25 s ago. The stored flag is then ignored.
			log.severe("Leader election not run in the last " + storage.getTTL().toString() );
			return false;
		} 
		return isLeader;
	}	
	
	private void doElection() {
		// Runs on the timer thread, and once more on the caller's thread from stop(true).
		boolean wasLeader = isLeader;
		if(running) {
			isLeader = storage.attemptElection(identifier);
		} else {
			// After stop, the round drops leadership without contacting storage.
			isLeader = false;
		}
		lastElection = Instant.now();

		// Notify changes
		if(wasLeader != isLeader) {
			log.info("Leader change detected myNode=" + identifier + " isLeader=" + isLeader);
			// Listeners are called on whichever thread runs the round.
			leaderChanged.raise(this, new ValueEventArgs<Boolean>(isLeader));
		}
	}
	
	public synchronized void start(int refreshRate) {
		// With the defaults, a 1000 ms refresh against a 20 s TTL (20000 ms) passes.
		Preconditions.checkArgument(refreshRate < storage.getTTL().toMillis(),
				"Refresh rate must be less than the TTL specified by the election storage");
		
		this.running = true;
		// Calling start again only sets running; no second schedule is created.
		if(this.timer == null) {
			this.timer = TenantExecutors.newSingleThreadScheduledExecutor(tenantId, "Node: " + this.identifier);
		 
			// The first round runs immediately, then every refreshRate ms.
			this.timer.scheduleAtFixedRate(this::doElection, 0, refreshRate, TimeUnit.MILLISECONDS);
		}
	}
	
	public void stop() {
		this.stop(false);
	}
	
	public synchronized void stop(boolean wait) {
		// Later rounds then report not leader without contacting storage.
		this.running = false;
		if (this.timer != null) {
			// shutdown lets a round in progress finish but starts no new ones.
			this.timer.shutdown();
			if (wait) {
				try {
					if (!this.timer.awaitTermination(2, TimeUnit.MINUTES)) {
						log.warning("Could no stop executor thread within 2 minutes");
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				log.info("Cluster leader shutting down - notifying listeners about leader change");
				// This final round clears leadership and notifies listeners if it changed. The
				// storage row is not released, so another node takes over only after the TTL
				// expires.
				this.doElection();
			}
		}
		// Lets a later start() create a new executor.
		this.timer = null;
	}
	
	@Override
	public Event<EventHandler<ValueEventArgs<Boolean>>> leaderChanged() {
		return leaderChanged;
	}

}
