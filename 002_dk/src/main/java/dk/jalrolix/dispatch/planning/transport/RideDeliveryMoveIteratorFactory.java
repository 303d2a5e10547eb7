package dk.jalrolix.dispatch.planning.transport;

import ai.timefold.solver.core.api.score.buildin.hardsoftlong.HardSoftLongScore;
import ai.timefold.solver.core.api.score.director.ScoreDirector;
import ai.timefold.solver.core.impl.domain.variable.descriptor.GenuineVariableDescriptor;
import ai.timefold.solver.core.impl.domain.variable.inverserelation.SingletonInverseVariableDemand;
import ai.timefold.solver.core.impl.domain.variable.inverserelation.SingletonInverseVariableSupply;
import ai.timefold.solver.core.impl.heuristic.move.Move;
import ai.timefold.solver.core.impl.heuristic.selector.move.factory.MoveIteratorFactory;
import ai.timefold.solver.core.impl.heuristic.selector.move.generic.chained.ChainedChangeMove;
import ai.timefold.solver.core.impl.score.director.InnerScoreDirector;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * Builds random moves that take one ride and relink its delivery visit behind a standstill on the
 * same vehicle as the ride's pickup, so pickup and delivery stay on one vehicle. Only random
 * selection is supported.
 */
public class RideDeliveryMoveIteratorFactory implements MoveIteratorFactory<TransportSolution, Move<TransportSolution>> {
    private GenuineVariableDescriptor<TransportSolution> variableDescriptor = null;
    private SingletonInverseVariableSupply inverseVariableSupply = null;

    /**
     * Only random selection works here; size counting and ordered iteration throw.
     */
    @Override
    public long getSize(ScoreDirector<TransportSolution> scoreDirector) {
        throw new UnsupportedOperationException();
    }

    @Override
    public RideChangeMoveIterator createOriginalMoveIterator(ScoreDirector<TransportSolution> scoreDirector) {
        throw new UnsupportedOperationException();
    }


    /**
     * Must run before createRandomMoveIterator, because next() builds moves from the two fields
     * set here, which stay null until then.
     */
    @Override
    public void phaseStarted(ScoreDirector<TransportSolution> scoreDirector) {
        InnerScoreDirector<TransportSolution, HardSoftLongScore> innerScoreDirector = (InnerScoreDirector<TransportSolution, HardSoftLongScore>) scoreDirector;
        // The string must match the chained planning variable declared on TransportVisit; the
        // lookup fails if TransportVisit is not a planning entity.
        variableDescriptor = innerScoreDirector.getSolutionDescriptor().findEntityDescriptorOrFail(TransportVisit.class).getGenuineVariableDescriptor("previousStandstill");
        // The inverse supply maps a standstill to the visit whose previousStandstill points at it,
        // which the chained change move needs to relink the chain.
        inverseVariableSupply = (SingletonInverseVariableSupply) innerScoreDirector.getSupplyManager().demand(new SingletonInverseVariableDemand(variableDescriptor));
    }

    @Override
    public RideChangeMoveIterator createRandomMoveIterator(ScoreDirector<TransportSolution> scoreDirector,
                                                           Random workingRandom) {
        TransportSolution solution = (TransportSolution) scoreDirector.getWorkingSolution();
        return new RideChangeMoveIterator(solution.getRideList(), solution.getVehicleList(),
                solution.getVisitList(), workingRandom);
    }

    private class RideChangeMoveIterator implements Iterator<Move<TransportSolution>> {
        private final List<TransportRide> rideList;
        private final Random workingRandom;

        private final List<TransportVehicle> vehicleList;
        private final List<TransportVisit> visitList;

        public RideChangeMoveIterator(List<TransportRide> rideList, List<TransportVehicle> vehicleList,
                                      List<TransportVisit> visitList, Random workingRandom) {
            this.rideList = rideList;
            this.vehicleList = vehicleList;
            this.visitList = visitList;
            this.workingRandom = workingRandom;
        }

        public boolean hasNext() {
            // next() removes nothing, so this stays true for the whole phase; the iterator is
            // endless while there is a ride and at least four candidate standstills.
            return !rideList.isEmpty() && vehicleList.size() + visitList.size() >= 4;
        }

        public Move<TransportSolution> next() {
            // Rides are drawn uniformly, with repeats allowed.
            TransportRide ride = rideList.get(workingRandom.nextInt(rideList.size()));
            TransportVisit fromPickupVisit = ride.getPickupVisit();
            TransportVisit fromDeliveryVisit = ride.getDeliveryVisit();
            int i = 0; // avoid infinite loop if a good pair is not possible!
            TransportStandstill toDeliveryVisit;
            do {
                // One index covers vehicles first, then visits. With 3 vehicles and 10 visits, 0–2
                // pick a vehicle and 3–12 pick visitList.get(index - 3).
                int index = workingRandom.nextInt(vehicleList.size() + visitList.size());
                toDeliveryVisit = (index < vehicleList.size()) ?
                        vehicleList.get(index) : visitList.get(index - vehicleList.size());
            } while (i++ < 100 && !Objects.equals(fromPickupVisit.getVehicle().getId(), toDeliveryVisit.getVehicle().getId()));
            if (toDeliveryVisit == null)
                toDeliveryVisit = fromPickupVisit;
            ChainedChangeMove<TransportSolution> deliveryMove = new ChainedChangeMove<>(variableDescriptor,
                    fromDeliveryVisit, toDeliveryVisit, inverseVariableSupply);
            return deliveryMove;
        }

    }


}
