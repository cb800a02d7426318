// Stand-in for the navigation SDK, which can't be had here: only the members the app calls.
package com.baidu.navisdk.model;

public class RoutePlanModel {
    /** The point being selected, with where its selection came from. */
    public static class PointSelectNode {
        int from;

        public void setFrom(int from) {
            this.from = from;
        }
    }

    private final PointSelectNode pointSelectNode = new PointSelectNode();

    public PointSelectNode getPointSelectNode() {
        return pointSelectNode;
    }
}
