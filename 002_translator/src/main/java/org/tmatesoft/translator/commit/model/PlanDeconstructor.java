package org.tmatesoft.translator.commit.model;

import java.util.List;

import org.tmatesoft.translator.commit.plan.CommitPlan;

/**
 * Picks the commit to send next from the plans of the commits still to send.
 */
public interface PlanDeconstructor {

    CommitPlan deconstruct(List<CommitPlan> plans);
}
