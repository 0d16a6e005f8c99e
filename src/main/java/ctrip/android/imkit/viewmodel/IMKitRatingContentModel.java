/*
 * Holds the rating star tag lists for three rated parties: robot, agent and vender. Each list is a
 * plain getter and setter pair that stays null until set, so callers must check for null before
 * reading it.
 */
package ctrip.android.imkit.viewmodel;

import java.util.ArrayList;

public class IMKitRatingContentModel {
    private ArrayList<IMKitRatingStarTags> robot;
    private ArrayList<IMKitRatingStarTags> agent;
    private ArrayList<IMKitRatingStarTags> vender;

    public ArrayList<IMKitRatingStarTags> getRobot() {
        return robot;
    }

    public void setRobot(ArrayList<IMKitRatingStarTags> robot) {
        this.robot = robot;
    }

    public ArrayList<IMKitRatingStarTags> getAgent() {
        return agent;
    }

    public void setAgent(ArrayList<IMKitRatingStarTags> agent) {
        this.agent = agent;
    }

    public ArrayList<IMKitRatingStarTags> getVender() {
        return vender;
    }

    public void setVender(ArrayList<IMKitRatingStarTags> vender) {
        this.vender = vender;
    }

}
