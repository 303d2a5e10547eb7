/*
 * Builds random moves that exchange list positions between the pickups of two different rides,
 * their deliveries, or both. phaseStarted fetches the list-variable meta model through
 * RideChangeMoveIteratorFactory. Every swap built in next() uses that model, so phaseStarted must
 * run first. Each next() call picks two distinct rides and builds a pickup swap and a delivery
 * swap from the visits' current vehicles and indexes. It returns one of these swaps alone when a
 * vehicle check allows it, or otherwise both composed into one move.
 */
package dk.jalrolix.dispatch.planning.transport;

import ai.timefold.solver.core.impl.score.director.ScoreDirector;
import ai.timefold.solver.core.preview.api.domain.metamodel.PlanningListVariableMetaModel;
import ai.timefold.solver.core.preview.api.move.Move;
import ai.timefold.solver.core.preview.api.move.builtin.Moves;
import ai.timefold.solver.core.impl.heuristic.selector.move.factory.MoveIteratorFactory;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.random.RandomGenerator;

public class RideSwapMoveIteratorFactory implements MoveIteratorFactory<TransportSolution, Move<TransportSolution>> {

    /**
     * Null until phaseStarted runs; the swap helper reads it when building each move.
     */
    private PlanningListVariableMetaModel<TransportSolution, TransportVehicle, TransportVisit> variableMetaModel = null;

    @Override
    public long getSize(ScoreDirector<TransportSolution> scoreDirector) {
        throw new UnsupportedOperationException();
    }

    @Override
    public RideSwapMoveIterator createOriginalMoveIterator(ScoreDirector<TransportSolution> scoreDirector) {
        throw new UnsupportedOperationException();
    }


    @Override
    public void phaseStarted(ScoreDirector<TransportSolution> scoreDirector) {
        variableMetaModel = RideChangeMoveIteratorFactory.getVariableMetaModel(scoreDirector);
    }

    @Override
    public RideSwapMoveIterator createRandomMoveIterator(ScoreDirector<TransportSolution> scoreDirector,
                                                         RandomGenerator workingRandom) {
        TransportSolution solution = scoreDirector.getWorkingSolution();
        return new RideSwapMoveIterator(solution.getRideList(), workingRandom);
    }

    private class RideSwapMoveIterator implements Iterator<Move<TransportSolution>> {
        private final List<TransportRide> rideList;
        private final RandomGenerator workingRandom;

        public RideSwapMoveIterator(List<TransportRide> rideList, RandomGenerator workingRandom) {
            this.rideList = rideList;
            this.workingRandom = workingRandom;
        }

        public boolean hasNext() {
            // next() must pick two different rides, so fewer than two leaves nothing to swap.
            return rideList.size() >= 2;
        }

        public Move<TransportSolution> next() {
            int leftRideIndex = workingRandom.nextInt(rideList.size());
            TransportRide leftRide = rideList.get(leftRideIndex);
            // Draws from one fewer slot and steps past the left index, so the right ride always
            // differs from the left. With 5 rides and left index 2, a draw of 2 becomes 3 while a
            // draw of 1 stays 1. Each of the other four rides is therefore equally likely.
            int rightRideIndex = workingRandom.nextInt(rideList.size() - 1);
            if (rightRideIndex >= leftRideIndex) {
                rightRideIndex++;
            }
            TransportRide rightRide = rideList.get(rightRideIndex);

            // A swap leaves every other visit in place, so the positions read here still hold when
            // both swaps run together.
            Move<TransportSolution> pickupMove = swap(leftRide.getPickupVisit(), rightRide.getPickupVisit());
            Move<TransportSolution> deliveryMove = swap(leftRide.getDeliveryVisit(), rightRide.getDeliveryVisit());

            // Compares vehicles by id, which is the same test the delivery iterator uses.
            boolean samePickupVehicle = Objects.equals(leftRide.getPickupVisit().getVehicle().getId(), rightRide.getPickupVisit().getVehicle().getId());
            boolean sameDeliveryVehicle = Objects.equals(leftRide.getDeliveryVisit().getVehicle().getId(), rightRide.getDeliveryVisit().getVehicle().getId());
            List<Move<TransportSolution>> moves = new LinkedList<>();
            // The pickup swap can stand alone when both pickups share a vehicle or when
            // onSameVechile() on the left pickup is false. The delivery condition tests the right
            // ride's pickup visit.
            if (samePickupVehicle || !leftRide.getPickupVisit().onSameVechile()) {
                moves.add(pickupMove);
            }
            if (sameDeliveryVehicle || !rightRide.getPickupVisit().onSameVechile()) {
                moves.add(deliveryMove);
            }
            if (!moves.isEmpty()) {
                // When both swaps qualify, each is returned with probability one half.
                return moves.get(workingRandom.nextInt(moves.size()));
            }
            // If neither swap may run alone, the two run together as one composed move.
            return Moves.compose(pickupMove, deliveryMove);
        }

        private Move<TransportSolution> swap(TransportVisit left, TransportVisit right) {
            // The vehicle and index are read when the move is built, so the move targets the
            // positions as they are at that moment.
            return Moves.swap(variableMetaModel, left.getVehicle(), left.getVisitIndex(), right.getVehicle(),
                    right.getVisitIndex());
        }

    }


}
