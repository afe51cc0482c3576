/*
 * Represents one group in a graph of aromatic groups, with a type, an atom count starting at one,
 * and a list of linked groups. Carbon-like groups grow through addAtom, while nitrogen-like and
 * boron-like groups are ambiguous and must stay single-atom, which addAtom and setType enforce by
 * throwing IllegalArgumentException. addConnection links in one direction only, so a caller
 * wanting a two-way link adds it on both groups.
 */
package beldetia.core.calculations.valencecheck;

import java.util.ArrayList;
import java.util.List;

class GroupInAromaticSystem {

    public static enum AromaticGroupType {
        CARBON_LIKE,
        NITROGEN_LIKE,
        BORON_LIKE
    };

    private AromaticGroupType type;
    private int atomCount;
    private List<GroupInAromaticSystem> connectionGroups;

    public GroupInAromaticSystem(AromaticGroupType type) {
        this.type = type;
        this.connectionGroups = new ArrayList<GroupInAromaticSystem>(3);
        this.atomCount = 1;
    }

    /**
     * Any group may become CARBON_LIKE, but only a one-atom group may become ambiguous.
     */
    public void setType(AromaticGroupType type) {
        if (atomCount != 1 && type != AromaticGroupType.CARBON_LIKE)
            throw new IllegalArgumentException("Group with more than one atoms can not be of ambiguous type.");
        this.type = type;
    }

    public AromaticGroupType getType() {
        return type;
    }

    public void addAtom() throws IllegalArgumentException {
        if (isAmbiguous())
            throw new IllegalArgumentException("Atoms can be added only to not ambiguous aromatic groups.");
        atomCount++;
    }

    public void addConnection(GroupInAromaticSystem group) {
        connectionGroups.add(group);
    }

    public void removeConnection(GroupInAromaticSystem group) {
        connectionGroups.remove(group);
    }

    /**
     * The live list is returned, so changes made by the caller alter this group's connections.
     */
    public List<GroupInAromaticSystem> getConnections() {
        return connectionGroups;
    }

    public boolean isAmbiguous() {
        return type != AromaticGroupType.CARBON_LIKE;
    }

    public int getAtomCount() {
        return atomCount;
    }

}
