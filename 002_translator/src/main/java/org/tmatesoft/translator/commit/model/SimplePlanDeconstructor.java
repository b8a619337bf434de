package org.tmatesoft.translator.commit.model;

import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.commit.plan.CommitPlan;
import org.tmatesoft.translator.commit.plan.NodeInfo;

/**
 * Picks the first plan, in parent-first order, whose parents have all been sent. When there is
 * none, the first plan is returned unresolved.
 */
class SimplePlanDeconstructor implements PlanDeconstructor {

    SimplePlanDeconstructor(Set<NodeInfo> nodeInfos) {
    }

    public CommitPlan deconstruct(List<CommitPlan> plans) {
        for (CommitPlan plan : plans) {
            if (plan.isResolved()) {
                return plan;
            }
        }
        return plans.get(0);
    }
}
