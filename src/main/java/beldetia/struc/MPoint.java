package beldetia.struc;

/**
 * A point object; also the defining points of lines, arrows and brackets. Two points are equal
 * if their locations are.
 */
public class MPoint extends MObject {
    private DPoint3 location;

    public MPoint(DPoint3 p) {
        location = new DPoint3(p);
    }

    public DPoint3 getLocation() {
        return new DPoint3(location);
    }

    /**
     * Gets the location transformed by t.
     */
    public DPoint3 getLocation(CTransform3D t) {
        DPoint3 p = getLocation();
        t.transform(p);
        return p;
    }

    /**
     * Puts the location transformed by t into p.
     */
    public void getLocation(DPoint3 p, CTransform3D t) {
        DPoint3 loc = getLocation(t);
        p.x = loc.x;
        p.y = loc.y;
        p.z = loc.z;
    }

    public void setLocation(DPoint3 p) {
        location = new DPoint3(p);
    }

    @Override
    public int getPointCount() {
        return 1;
    }

    @Override
    public MPoint getPoint(int i) {
        return i == 0 ? this : super.getPoint(i);
    }

    @Override
    public Object clone() {
        MPoint p = (MPoint) super.clone();
        p.location = new DPoint3(location);
        return p;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MPoint && getLocation().equals(((MPoint) o).getLocation());
    }

    @Override
    public int hashCode() {
        return getLocation().hashCode();
    }
}
