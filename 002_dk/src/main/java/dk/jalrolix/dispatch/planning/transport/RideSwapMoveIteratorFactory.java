package dk.jalrolix.dispatch.planning.transport;

import ai.timefold.solver.core.api.score.buildin.hardsoftlong.HardSoftLongScore;
import ai.timefold.solver.core.api.score.director.ScoreDirector;
import ai.timefold.solver.core.impl.domain.variable.descriptor.GenuineVariableDescriptor;
import ai.timefold.solver.core.impl.domain.variable.inverserelation.SingletonInverseVariableDemand;
import ai.timefold.solver.core.impl.domain.variable.inverserelation.SingletonInverseVariableSupply;
import ai.timefold.solver.core.impl.heuristic.move.CompositeMove;
import ai.timefold.solver.core.impl.heuristic.move.Move;
import ai.timefold.solver.core.impl.heuristic.selector.move.factory.MoveIteratorFactory;
import ai.timefold.solver.core.impl.heuristic.selector.move.generic.chained.ChainedSwapMove;
import ai.timefold.solver.core.impl.score.director.InnerScoreDirector;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * Builds random moves that swap the pickups or the deliveries of two different rides, or both at
 * once.
 */
public class RideSwapMoveIteratorFactory implements MoveIteratorFactory<TransportSolution, Move<TransportSolution>> {

    private List<GenuineVariableDescriptor<TransportSolution>> variableDescriptorList = null;
    private List<SingletonInverseVariableSupply> inverseVariableSupplyList = null;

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
        InnerScoreDirector<TransportSolution, HardSoftLongScore> innerScoreDirector = (InnerScoreDirector<TransportSolution, HardSoftLongScore>) scoreDirector;
        GenuineVariableDescriptor<TransportSolution> variableDescriptor = innerScoreDirector.getSolutionDescriptor().findEntityDescriptorOrFail(TransportVisit.class).getGenuineVariableDescriptor("previousStandstill");
        // ChainedSwapMove takes parallel lists of variables and inverse supplies, matched by
        // index; here each holds the single previousStandstill entry.
        variableDescriptorList = Collections.singletonList(variableDescriptor);
        inverseVariableSupplyList = Collections.singletonList((SingletonInverseVariableSupply) innerScoreDirector.getSupplyManager()
            .demand(new SingletonInverseVariableDemand(variableDescriptor)));
    }

    @Override
    public RideSwapMoveIterator createRandomMoveIterator(ScoreDirector<TransportSolution> scoreDirector,
                                                         Random workingRandom) {
        TransportSolution solution = (TransportSolution) scoreDirector.getWorkingSolution();
        return new RideSwapMoveIterator(solution.getRideList(), workingRandom);
    }

    private class RideSwapMoveIterator implements Iterator<Move<TransportSolution>> {
        private final List<TransportRide> rideList;
        private final Random workingRandom;

        public RideSwapMoveIterator(List<TransportRide> rideList, Random workingRandom) {
            this.rideList = rideList;
            this.workingRandom = workingRandom;
        }

        public boolean hasNext() {
            // Two rides are needed so that two different ones can be drawn. next() removes
            // nothing, so the iterator is endless.
            return rideList.size() >= 2;
        }

        public Move<TransportSolution> next() {
            int leftRideIndex = workingRandom.nextInt(rideList.size());
            TransportRide leftRide = rideList.get(leftRideIndex);
            // Draws from size - 1 and skips the left index, so the two rides always differ and
            // stay uniform. With 5 rides and left = 2, draws 0..3 map to 0, 1, 3, 4.
            int rightRideIndex = workingRandom.nextInt(rideList.size() - 1);
            if (rightRideIndex >= leftRideIndex) {
                rightRideIndex++;
            }
            TransportRide rightRide = rideList.get(rightRideIndex);

            ChainedSwapMove<TransportSolution> pickupMove = new ChainedSwapMove<>(variableDescriptorList,
                    inverseVariableSupplyList, leftRide.getPickupVisit(), rightRide.getPickupVisit());
            ChainedSwapMove<TransportSolution> deliveryMove = new ChainedSwapMove<>(variableDescriptorList,
                    inverseVariableSupplyList, leftRide.getDeliveryVisit(),
                    rightRide.getDeliveryVisit());

            // Vehicles are compared by id, so every pickup and delivery visit must already have a
            // vehicle.
            boolean samePickupVehicle = Objects.equals(leftRide.getPickupVisit().getVehicle().getId(), rightRide.getPickupVisit().getVehicle().getId());
            boolean sameDeliveryVehicle = Objects.equals(leftRide.getDeliveryVisit().getVehicle().getId(), rightRide.getDeliveryVisit().getVehicle().getId());
            List<Move<TransportSolution>> moves = new LinkedList<>();
            if (samePickupVehicle || !leftRide.getPickupVisit().onSameVechile()) {
                moves.add(pickupMove);
            }
            if (sameDeliveryVehicle || !rightRide.getPickupVisit().onSameVechile()) {
                moves.add(deliveryMove);
            }
            // If one or both single swaps qualify, one is picked at random.
            if (!moves.isEmpty()) {
                return moves.get(workingRandom.nextInt(moves.size()));
            }
            // Only when neither qualifies are both swaps applied together as one move, pickup
            // first, then delivery.
            return CompositeMove.buildMove(pickupMove, deliveryMove);
        }

    }


}
