/*
 * Builds random moves that pair a ride's delivery visit with a standstill on the same vehicle as
 * that ride's pickup. phaseStarted caches the list-variable meta model, and every RideMove built
 * in next() carries it, so phaseStarted must run before any move is drawn.
 * createRandomMoveIterator passes the working solution's ride, vehicle and visit lists straight to
 * the iterator, and each next() call makes fresh random picks from them.
 */
package dk.jalrolix.dispatch.planning.transport;

import ai.timefold.solver.core.impl.score.director.ScoreDirector;
import ai.timefold.solver.core.preview.api.domain.metamodel.PlanningListVariableMetaModel;
import ai.timefold.solver.core.preview.api.move.Move;
import ai.timefold.solver.core.impl.heuristic.selector.move.factory.MoveIteratorFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.random.RandomGenerator;

public class RideDeliveryMoveIteratorFactory implements MoveIteratorFactory<TransportSolution, Move<TransportSolution>> {
    /**
     * Stays null until phaseStarted sets it; every iterator created by this factory reads this
     * shared value.
     */
    private PlanningListVariableMetaModel<TransportSolution, TransportVehicle, TransportVisit> variableMetaModel = null;

    /**
     * Only random selection is supported, because both getSize and createOriginalMoveIterator
     * throw.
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
     * Must run before createRandomMoveIterator, because next() builds moves on the list variable
     * found here, which stays null until then.
     */
    @Override
    public void phaseStarted(ScoreDirector<TransportSolution> scoreDirector) {
        variableMetaModel = RideChangeMoveIteratorFactory.getVariableMetaModel(scoreDirector);
    }

    @Override
    public RideChangeMoveIterator createRandomMoveIterator(ScoreDirector<TransportSolution> scoreDirector,
                                                           RandomGenerator workingRandom) {
        TransportSolution solution = scoreDirector.getWorkingSolution();
        return new RideChangeMoveIterator(solution.getRideList(), solution.getVehicleList(),
                solution.getVisitList(), workingRandom);
    }

    private class RideChangeMoveIterator implements Iterator<Move<TransportSolution>> {
        private final List<TransportRide> rideList;
        private final RandomGenerator workingRandom;

        private final List<TransportVehicle> vehicleList;
        private final List<TransportVisit> visitList;

        public RideChangeMoveIterator(List<TransportRide> rideList, List<TransportVehicle> vehicleList,
                                      List<TransportVisit> visitList, RandomGenerator workingRandom) {
            this.rideList = rideList;
            this.vehicleList = vehicleList;
            this.visitList = visitList;
            this.workingRandom = workingRandom;
        }

        public boolean hasNext() {
            // Needs at least one ride and at least four standstills in all. For example, two
            // vehicles plus two visits pass, but one vehicle plus two visits do not.
            return !rideList.isEmpty() && vehicleList.size() + visitList.size() >= 4;
        }

        public Move<TransportSolution> next() {
            TransportRide ride = rideList.get(workingRandom.nextInt(rideList.size()));
            TransportVisit fromPickupVisit = ride.getPickupVisit();
            TransportVisit fromDeliveryVisit = ride.getDeliveryVisit();
            int i = 0; // avoid infinite loop if a good pair is not possible!
            TransportStandstill toDeliveryVisit;
            do {
                // One draw covers vehicles and visits as a single range. With 3 vehicles and 10
                // visits, indexes 0 to 2 pick a vehicle and indexes 3 to 12 pick visit index minus
                // 3.
                int index = workingRandom.nextInt(vehicleList.size() + visitList.size());
                toDeliveryVisit = (index < vehicleList.size()) ?
                        vehicleList.get(index) : visitList.get(index - vehicleList.size());
            } while (i++ < 100 && !Objects.equals(fromPickupVisit.getVehicle().getId(), toDeliveryVisit.getVehicle().getId()));
            // If no match was found, the pickup visit itself becomes the target, and its vehicle
            // id always matches.
            if (!Objects.equals(fromPickupVisit.getVehicle().getId(), toDeliveryVisit.getVehicle().getId()))
                toDeliveryVisit = fromPickupVisit;
            // Each list holds exactly one element, so the move pairs only the delivery visit with
            // the chosen target.
            return new RideChangeMoveIteratorFactory.RideMove(variableMetaModel, List.of(fromDeliveryVisit),
                    List.of(toDeliveryVisit));
        }

    }


}
