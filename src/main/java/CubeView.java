/**
 * Builds a three-plane axis frame: the planes XY, YZ and ZX are laid out around an axis-aligned
 * box given by two corner vectors and a view direction. update(this) drives the work: resetFaces
 * clears offsets, picks which planes are active from viewMode and lockAxis, and runs one of three
 * layouts. Each layout copies the bounds into the plane ranges and sets origins, tick and grid
 * sizes by the signs of the view direction's x and y. The two rulers set grid steps and the two
 * sliders set tick counts; a change to either runs setGridStep or setTickCounts and then a full
 * update. applyView can also pick a rounded grid step from the box size.
 */
public final class CubeView extends Intersection {
    /**
     * The three planes are built in the constructor with axis pairs (x,y), (y,z) and (z,x), so
     * plane i's first axis is world axis i; the layouts rely on this when they copy bounds
     * component i into plane i's range.
     */
    public PlotChart planeXY, planeYZ, planeZX;

    /**
     * Holds the same three planes in the order XY, YZ, ZX; planeCount bounds every loop over it.
     */
    public PlotChart[] planes;

    public int planeCount;

    public boolean visible;

    public boolean numbersVisible;

    /**
     * Only the x and y components choose the layout quadrant; z only changes the ZX title in
     * layoutAtCorner. The constructor starts it at (0,0,-1), which falls in the branch where both
     * are <= 0.
     */
    public Vector3 viewDirection;

    /**
     * Plane XY reads flags 0 and 1, YZ reads 2 and 3, ZX reads 4 and 5, as the minor and major
     * grid switches in resetFaces. The layouts read them in linked pairs: (0,3) joins XY and YZ,
     * (2,5) joins YZ and ZX, (4,1) joins ZX and XY.
     */
    public boolean[] faceEnabled = new boolean[6];

    /**
     * The rulers carry the major and minor grid steps. update sends a change on either one to
     * setGridStep.
     */
    public AxisScale rulerX, rulerY;

    /**
     * The sliders carry the two tick counts. update sends a change on either one to setTickCounts.
     */
    public TickAxis sliderX, sliderY;

    /**
     * May be null. setViewMode then skips the per-plane detail settings.
     */
    public ChartComponent selector;

    /**
     * Sets the tick-label switch on every plane and records it, so numbersVisible matches the
     * planes only while nothing else changes their showTickLabels.
     */
    public final void setNumbersVisible(final boolean f) {
        for (int i = 0; i < this.planeCount; ++i) {
            this.planes[i].showTickLabels = f;
        }
        this.numbersVisible = f;
    }

    /**
     * Chooses the layout and the active planes in resetFaces, and the label offset scale through
     * gridLevel. Modes 0 to 2 show all planes, 3 to 8 hide one, and any other value falls back to
     * the corner layout.
     */
    public int viewMode;

    public boolean autoScale;

    /**
     * Major grid step that applyView adjusts when autoScale is on. reset sets it to 1.
     */
    public double gridStep;

    /**
     * bounds[0] holds the minimum corner and bounds[1] the maximum corner, per axis.
     */
    public Vector3[] bounds;

    /**
     * Set by setViewMode to 3 for modes 0 to 2 and to 2 otherwise. offsetLabels uses the smaller
     * label offsets when it is below 3.
     */
    public int gridLevel = 2;

    /**
     * reset applies these as plane titles through setLabels.
     */
    public String[] axisLabels = new String[] { "x", "y", "z" };

    /**
     * Returns the smallest argument that is strictly positive. For (0, 3, 2) it returns 2. If none
     * is positive it returns c as it is, so (0, 0, -1) gives -1, and offsetLabels then gets
     * negative or zero offsets.
     */
    private final double minPositive(final double a, final double b, final double c) {
        double x = Double.MAX_VALUE;
        if (a > 0.0 && a < x) {
            x = a;
        }
        if (b > 0.0 && b < x) {
            x = b;
        }
        if (c > 0.0 && c < x) {
            x = c;
        }
        return (x == Double.MAX_VALUE) ? c : x;
    }

    /**
     * Largest of the three values; applyView uses it for the biggest extent of the box.
     */
    private final double maxOf3(final double a, final double b, final double c) {
        return Math.max(Math.max(a, b), c);
    }

    /**
     * Returns the plane titles in plane order XY, YZ, ZX, in a new array of length planeCount.
     */
    public final String[] getLabels() {
        final String[] s = new String[this.planeCount];
        for (int i = 0; i < this.planeCount; ++i) {
            s[i] = this.planes[i].getTitle();
        }
        return s;
    }

    /**
     * Restores defaults and must run after the planes, rulers and sliders exist, which is why the
     * constructor calls it last. Rulers and sliders are reset after setGridStep has written to
     * them, so their values are then taken again from planeXY.
     */
    public final void reset() {
        super.reset();
        // Clears every face flag. The shown code only ever sets these flags to false, in
        // setFaceVisibility.
        for (int i = 0; i < this.faceEnabled.length; ++i) {
            this.faceEnabled[i] = false;
        }
        // Mode 2 sets gridLevel to 3. During construction selector is still unset, so setViewMode
        // returns before touching the planes.
        setViewMode(2);
        this.autoScale = true;
        this.gridStep = 1.0;
        this.planeXY.reset();
        this.planeYZ.reset();
        this.planeZX.reset();
        this.planeXY.setTickLabelAttributes(0, 3, 1, 2);
        this.planeYZ.setTickLabelAttributes(0, 3, 1, 2);
        this.planeZX.setTickLabelAttributes(-5, 0, 2, 1);
        // With gridStep 1 the planes get a major step of 1 and a minor step of 0.5.
        setGridStep(this.gridStep, this.gridStep / 2.0);
        setLabels(this.axisLabels);
        setVisible(true);
        this.rulerX.reset();
        this.rulerY.reset();
        this.sliderX.reset();
        this.sliderY.reset();
        // Control values are copied from planeXY only; the other planes are taken to match after
        // the shared setGridStep and setTickCounts calls.
        this.rulerX.setValue(this.planeXY.getMajorStep());
        this.rulerY.setValue(this.planeXY.getMinorStep());
        this.sliderX.setValue(this.planeXY.getMajorTickCount());
        this.sliderY.setValue(this.planeXY.getMinorTickCount());
        this.rulerX.setLimits(0.1, 60.0, 0.1, 1.0);
        this.rulerY.setLimits(0.1, 30.0, 0.1, 1.0);
        this.sliderX.setLimits(0, 60, 1, 2);
        this.sliderY.setLimits(0, 30, 1, 2);
        // Records the label state that planeXY has after its reset, without pushing it to the
        // other planes.
        this.numbersVisible = this.planeXY.showTickLabels;
    }

    /**
     * Does nothing unless the array has at least planeCount entries. A null or empty entry keeps
     * that plane's current title, so {"a", "", null} renames only XY.
     */
    public final void setLabels(final String[] t) {
        if (t == null || t.length < this.planeCount) {
            return;
        }
        for (int i = 0; i < this.planeCount; ++i) {
            if (t[i] != null) {
                if (!"".equals(t[i])) {
                    this.planes[i].setTitle(t[i]);
                }
            }
        }
    }

    /**
     * Sets title display on every plane and records it in visible.
     */
    public final void setVisible(final boolean f) {
        for (int i = 0; i < this.planeCount; ++i) {
            this.planes[i].showTitle = f;
        }
        this.visible = f;
    }

    /**
     * Copies the two corner vectors into bounds without recomputing any layout; the planes change
     * only on the next update(this).
     */
    public final void setBounds(final Vector3[] b) {
        Vector3.copyArray(this.bounds, 0, b, 0, 2);
    }

    /**
     * Layout with the planes at the box faces. Each plane's range is its own axis span, linked
     * face pairs get tick and grid lengths that cross the whole neighbouring extent, and the view
     * quadrant chooses min or max corners for the origins. It ends with offsetLabels and a
     * quadrant-specific code.
     */
    public final void layoutPlanes() {
        // Plane i takes axis i from both corners, so del_x, del_y and del_z below are the box
        // extents in x, y and z.
        for (int i = 0; i < this.planeCount; ++i) {
            this.planes[i].range.data[0] = this.bounds[0].getComponent(i);
            this.planes[i].range.data[1] = this.bounds[1].getComponent(i);
        }

        final double del_x = this.planeXY.getRangeMax()
                - this.planeXY.getRangeMin();

        final double del_y = this.planeYZ.getRangeMax()
                - this.planeYZ.getRangeMin();

        final double del_z = this.planeZX.getRangeMax()
                - this.planeZX.getRangeMin();

        // For each linked face pair, both planes get tick and grid lengths from 0 to the other
        // plane's extent. With y spanning [-2, 3], XY gets 5 here.
        if (this.faceEnabled[0] && this.faceEnabled[3]) {
            this.planeXY.setTickSize(0.0, del_y, 0);
            this.planeYZ.setTickSize(0.0, del_x, 1);
            this.planeXY.setGridSize(0.0, del_y, 0);
            this.planeYZ.setGridSize(0.0, del_x, 1);
        }
        if (this.faceEnabled[2] && this.faceEnabled[5]) {
            this.planeYZ.setTickSize(0.0, del_z, 0);
            this.planeZX.setTickSize(0.0, del_y, 1);
            this.planeYZ.setGridSize(0.0, del_z, 0);
            this.planeZX.setGridSize(0.0, del_y, 1);
        }
        if (this.faceEnabled[4] && this.faceEnabled[1]) {
            this.planeZX.setTickSize(0.0, del_x, 0);
            this.planeXY.setTickSize(0.0, del_z, 1);
            this.planeZX.setGridSize(0.0, del_x, 0);
            this.planeXY.setGridSize(0.0, del_z, 1);
        }
        // The four branches split on the signs of px and py, with zero counting as non-positive.
        // Each branch returns, so the last block runs only for px > 0 and py > 0.
        final double px = this.viewDirection.getComponent(0);
        final double py = this.viewDirection.getComponent(1);
        // Viewer on the negative x and y side: every origin sits at the minimum corner, with each
        // plane's own axis set to 0.
        if (px <= 0.0 && py <= 0.0) {
            this.planeXY.setOrigin(0.0, this.bounds[0].getComponent(1),
                    this.bounds[0].getComponent(2));

            this.planeYZ.setOrigin(this.bounds[0].getComponent(0), 0.0,
                    this.bounds[0].getComponent(2));

            this.planeZX.setOrigin(this.bounds[0].getComponent(0),
                    this.bounds[0].getComponent(1), 0.0);

            setTitlePositions(new int[] { 1, 1, -7, 3 }, new int[] { 1, 0, 7, 3 },
                    new int[] { 1, 0, -3, -7 });
            offsetLabels(0, 1, 1);
            return;
        }

        // Positive y view: XY and ZX move to the maximum y. The grid or axis offsets of -del_y
        // then pull the linked lines back across the box.
        if (px <= 0.0 && py > 0.0) {
            this.planeXY.setOrigin(0.0, this.bounds[1].getComponent(1),
                    this.bounds[0].getComponent(2));

            this.planeYZ.setOrigin(this.bounds[0].getComponent(0), 0.0,
                    this.bounds[0].getComponent(2));

            this.planeZX.setOrigin(this.bounds[0].getComponent(0),
                    this.bounds[1].getComponent(1), 0.0);

            setTitlePositions(new int[] { 1, 0, 7, 3 }, new int[] { 0, 1, -7, 3 },
                    new int[] { 1, 0, -3, -7 });

            if (this.faceEnabled[0] && this.faceEnabled[3]) {
                this.planeXY.setGridOffset(0.0, -del_y, 0.0);
            }
            if (this.faceEnabled[2] && this.faceEnabled[5]) {
                this.planeZX.setAxisOffset(0.0, -del_y, 0.0);
            }
            offsetLabels(-1, 1, 0);
            return;
        }

        // Positive x view: YZ and ZX move to the maximum x, and the linked pairs are shifted back
        // by -del_x.
        if (px > 0.0 && py <= 0.0) {
            this.planeXY.setOrigin(0.0, this.bounds[0].getComponent(1),
                    this.bounds[0].getComponent(2));

            this.planeYZ.setOrigin(this.bounds[1].getComponent(0), 0.0,
                    this.bounds[0].getComponent(2));

            this.planeZX.setOrigin(this.bounds[1].getComponent(0),
                    this.bounds[0].getComponent(1), 0.0);

            setTitlePositions(new int[] { 0, 0, 7, 3 }, new int[] { 1, 1, -7, 3 },
                    new int[] { 1, 0, -3, -7 });

            if (this.faceEnabled[0] && this.faceEnabled[3]) {
                this.planeYZ.setAxisOffset(-del_x, 0.0, 0.0);
            }
            if (this.faceEnabled[4] && this.faceEnabled[1]) {
                this.planeZX.setGridOffset(-del_x, 0.0, 0.0);
            }
            offsetLabels(0, -2, -1);
            return;
        }

        // Both px and py are positive: origins use the maximum x and y and the minimum z, with
        // offsets applied for every linked pair that is enabled.
        this.planeXY.setOrigin(0.0, this.bounds[1].getComponent(1),
                this.bounds[0].getComponent(2));

        this.planeYZ.setOrigin(this.bounds[1].getComponent(0), 0.0,
                this.bounds[0].getComponent(2));

        this.planeZX.setOrigin(this.bounds[1].getComponent(0),
                this.bounds[1].getComponent(1), 0.0);

        setTitlePositions(new int[] { 0, 1, -7, 3 }, new int[] { 0, 0, 7, 3 },
                new int[] { 1, 0, -3, -7 });

        if (this.faceEnabled[0] && this.faceEnabled[3]) {
            this.planeXY.setGridOffset(0.0, -del_y, 0.0);
            this.planeYZ.setAxisOffset(-del_x, 0.0, 0.0);
        }
        if (this.faceEnabled[4] && this.faceEnabled[1])
            this.planeZX.setGridOffset(-del_x, 0.0, 0.0);

        if (this.faceEnabled[2] && this.faceEnabled[5]) {
            this.planeZX.setAxisOffset(0.0, -del_y, 0.0);
        }
        offsetLabels(-1, -2, -2);
    }

    /**
     * Title position shared by all three planes in view modes 3 to 8, after the layout has run.
     */
    public final int[] defaultOrder = new int[] { 1, 0, 7, 3 };

    /**
     * Passes the four integers of each array to that plane's setTitlePosition. Each array needs at
     * least four entries.
     */
    public final void setTitlePositions(final int[] xy, final int[] yz,
            final int[] zx) {
        this.planeXY.setTitlePosition(xy[0], xy[1], xy[2], xy[3]);
        this.planeYZ.setTitlePosition(yz[0], yz[1], yz[2], yz[3]);
        this.planeZX.setTitlePosition(zx[0], zx[1], zx[2], zx[3]);
    }

    /**
     * Gives each plane a short tick and grid stub when neither of its own faces is enabled. A code
     * of 1 or 0 gives a positive length and -1 or -2 a negative one; 0 and -1 switch on the major
     * grid, while 1 and -2 switch on the minor grid and use the other last argument. Any other
     * code leaves that plane unchanged.
     */
    public final void offsetLabels(final int xoff, final int yoff,
            final int zoff) {
        // offsets are a fraction of the smallest positive extent of the bounds
        final double s = minPositive(this.bounds[1].getComponent(0)
                - this.bounds[0].getComponent(0), this.bounds[1].getComponent(1)
                - this.bounds[0].getComponent(1), this.bounds[1].getComponent(2)
                - this.bounds[0].getComponent(2));

        // Example: extents 10, 4 and 8 give s = 4, so t = 0.2 and u = 0.1 at gridLevel 3, or t =
        // 0.1 and u = 0.04 below it.
        double t = 0.05 * s;
        double u = 0.025 * s;
        if (this.gridLevel < 3) {
            t = 0.025 * s;
            u = 0.01 * s;
        }
        // XY is skipped when face 0 or face 1 is enabled, so a full-length grid set by a layout is
        // not replaced by a stub.
        if (!this.faceEnabled[1] && !this.faceEnabled[0]) {
            switch (xoff) {
                case 1:
                    this.planeXY.setGridSize(0.0, t, 1);
                    this.planeXY.setTickSize(0.0, u, 1);
                    this.planeXY.showMinorGrid = true;
                    break;
                case 0:
                    this.planeXY.setGridSize(0.0, t, 0);
                    this.planeXY.setTickSize(0.0, u, 0);
                    this.planeXY.showMajorGrid = true;
                    break;
                case -1:
                    this.planeXY.setGridSize(0.0, -t, 0);
                    this.planeXY.setTickSize(0.0, -u, 0);
                    this.planeXY.showMajorGrid = true;
                    break;
                case -2:
                    this.planeXY.setGridSize(0.0, -t, 1);
                    this.planeXY.setTickSize(0.0, -u, 1);
                    this.planeXY.showMinorGrid = true;
                    break;
            }
        }

        // YZ is handled the same way, gated by faces 2 and 3.
        if (!this.faceEnabled[3] && !this.faceEnabled[2])
            switch (yoff) {
                case 1:
                    this.planeYZ.setGridSize(0.0, t, 1);
                    this.planeYZ.setTickSize(0.0, u, 1);
                    this.planeYZ.showMinorGrid = true;
                    break;
                case 0:
                    this.planeYZ.setGridSize(0.0, t, 0);
                    this.planeYZ.setTickSize(0.0, u, 0);
                    this.planeYZ.showMajorGrid = true;
                    break;
                case -1:
                    this.planeYZ.setGridSize(0.0, -t, 0);
                    this.planeYZ.setTickSize(0.0, -u, 0);
                    this.planeYZ.showMajorGrid = true;
                    break;
                case -2:
                    this.planeYZ.setGridSize(0.0, -t, 1);
                    this.planeYZ.setTickSize(0.0, -u, 1);
                    this.planeYZ.showMinorGrid = true;
                    break;
            }
        // ZX is handled the same way, gated by faces 4 and 5.
        if (!this.faceEnabled[5] && !this.faceEnabled[4])
            switch (zoff) {
                case 1:
                    this.planeZX.setGridSize(0.0, t, 1);
                    this.planeZX.setTickSize(0.0, u, 1);
                    this.planeZX.showMinorGrid = true;
                    break;
                case 0:
                    this.planeZX.setGridSize(0.0, t, 0);
                    this.planeZX.setTickSize(0.0, u, 0);
                    this.planeZX.showMajorGrid = true;
                    break;
                case -1:
                    this.planeZX.setGridSize(0.0, -t, 0);
                    this.planeZX.setTickSize(0.0, -u, 0);
                    this.planeZX.showMajorGrid = true;
                    break;
                case -2:
                    this.planeZX.setGridSize(0.0, -t, 1);
                    this.planeZX.setTickSize(0.0, -u, 1);
                    this.planeZX.showMinorGrid = true;
                    break;
            }
    }

    /**
     * Forces one plane off in setFaceVisibility: 3 hides XY, 2 hides YZ, 1 hides ZX. Other values
     * force nothing.
     */
    public int lockAxis;

    /**
     * A true argument leaves the face flags as they are; only false clears flags. The plane's
     * active state is always set to the final argument.
     */
    public final void setFaceVisibility(boolean x, boolean y, boolean z) {
        switch (this.lockAxis) {
            case 3:
                x = false;
                break;
            case 2:
                y = false;
                break;
            case 1:
                z = false;
                break;
        }

        // faces shared with a hidden plane are disabled
        if (!x) {
            this.faceEnabled[0] = x;
            this.faceEnabled[3] = x;
            this.faceEnabled[4] = x;
            this.faceEnabled[1] = x;
        }

        if (!y) {
            this.faceEnabled[0] = y;
            this.faceEnabled[3] = y;
            this.faceEnabled[2] = y;
            this.faceEnabled[5] = y;
        }

        if (!z) {
            this.faceEnabled[2] = z;
            this.faceEnabled[5] = z;
            this.faceEnabled[4] = z;
            this.faceEnabled[1] = z;
        }
        // x, y and z may have been overridden by lockAxis above, so a locked plane stays inactive
        // even when the caller passes true.
        this.planeXY.setActive(x);
        this.planeYZ.setActive(y);
        this.planeZX.setActive(z);
    }

    /**
     * Layout with the planes meeting at the point of the box nearest the world origin. Tick and
     * grid lengths are measured from that point, and titles are chosen by view quadrant. It always
     * finishes with offsetLabels(0, 1, 0).
     */
    public final void layoutAtCorner() {
        final Vector3 offset = new Vector3(0.0, 0.0, 0.0);
        // Each offset component is the value in [min, max] nearest zero. x in [2, 7] gives 2, y in
        // [-5, -1] gives -1, and z in [-3, 4] gives 0. A bound equal to 0 also gives 0.
        for (int i = 0; i < 3; ++i) {
            final double a = this.bounds[0].getComponent(i);
            final double b = this.bounds[1].getComponent(i);
            if (a < 0.0 && 0.0 < b)
                continue;
            if (b < 0.0) {
                offset.setEntry(i, b);
                continue;
            }
            if (a > 0.0) {
                offset.setEntry(i, a);
            }
        }

        // Each plane starts at the shared corner point and has its own axis component zeroed, so
        // for x = 2 and y = -1 the XY origin becomes (0, -1, z).
        for (int k = 0; k < this.planeCount; ++k) {
            this.planes[k].setOrigin(offset);
            this.planes[k].origin.setEntry(k, 0.0);
            this.planes[k].range.data[0] = this.bounds[0].getComponent(k);
            this.planes[k].range.data[1] = this.bounds[1].getComponent(k);
        }

        // Lengths run from the corner to both ends of the neighbouring range. With y in [-5, -1]
        // and offset -1, XY gets (0, -4).
        if (this.faceEnabled[0] && this.faceEnabled[3]) {
            this.planeXY.setTickSize(this.planeYZ.getRangeMax()
                    - offset.getComponent(1), this.planeYZ.getRangeMin()
                    - offset.getComponent(1), 0);

            this.planeYZ.setTickSize(this.planeXY.getRangeMax()
                    - offset.getComponent(0), this.planeXY.getRangeMin()
                    - offset.getComponent(0), 1);

            this.planeXY.setGridSize(this.planeYZ.getRangeMax()
                    - offset.getComponent(1), this.planeYZ.getRangeMin()
                    - offset.getComponent(1), 0);

            this.planeYZ.setGridSize(this.planeXY.getRangeMax()
                    - offset.getComponent(0), this.planeXY.getRangeMin()
                    - offset.getComponent(0), 1);
        }
        if (this.faceEnabled[2] && this.faceEnabled[5]) {
            this.planeYZ.setTickSize(this.planeZX.getRangeMax()
                    - offset.getComponent(2), this.planeZX.getRangeMin()
                    - offset.getComponent(2), 0);

            this.planeZX.setTickSize(this.planeYZ.getRangeMax()
                    - offset.getComponent(1), this.planeYZ.getRangeMin()
                    - offset.getComponent(1), 1);

            this.planeYZ.setGridSize(this.planeZX.getRangeMax()
                    - offset.getComponent(2), this.planeZX.getRangeMin()
                    - offset.getComponent(2), 0);

            this.planeZX.setGridSize(this.planeYZ.getRangeMax()
                    - offset.getComponent(1), this.planeYZ.getRangeMin()
                    - offset.getComponent(1), 1);
        }
        if (this.faceEnabled[4] && this.faceEnabled[1]) {
            this.planeZX.setTickSize(this.planeXY.getRangeMax()
                    - offset.getComponent(0), this.planeXY.getRangeMin()
                    - offset.getComponent(0), 0);

            this.planeXY.setTickSize(this.planeZX.getRangeMax()
                    - offset.getComponent(2), this.planeZX.getRangeMin()
                    - offset.getComponent(2), 1);

            this.planeZX.setGridSize(this.planeXY.getRangeMax()
                    - offset.getComponent(0), this.planeXY.getRangeMin()
                    - offset.getComponent(0), 0);

            this.planeXY.setGridSize(this.planeZX.getRangeMax()
                    - offset.getComponent(2), this.planeZX.getRangeMin()
                    - offset.getComponent(2), 1);
        }

        // pz is read only here. A positive z component changes two entries of the ZX title in
        // every quadrant.
        final double px = this.viewDirection.getComponent(0);
        final double py = this.viewDirection.getComponent(1);
        final double pz = this.viewDirection.getComponent(2);
        if (px <= 0.0 && py <= 0.0) {
            final int[] titleXY = new int[4];
            final int[] titleYZ = new int[4];
            final int[] titleZX = new int[4];
            titleXY[0] = 1;
            titleXY[1] = 2;
            titleXY[2] = -7;
            titleXY[3] = 3;
            titleYZ[0] = 1;
            titleYZ[1] = 0;
            titleYZ[2] = 7;
            titleYZ[3] = 3;
            titleZX[0] = 1;
            titleZX[1] = 0;
            titleZX[2] = -3;
            titleZX[3] = -7;
            if (pz > 0.0) {
                titleZX[0] = 0;
                titleZX[3] = 14;
            }
            setTitlePositions(titleXY, titleYZ, titleZX);
        } else if (px <= 0.0 && py > 0.0) {
            final int[] titleXY = new int[4];
            final int[] titleYZ = new int[4];
            final int[] titleZX = new int[4];
            titleXY[0] = 1;
            titleXY[1] = 0;
            titleXY[2] = 7;
            titleXY[3] = 3;
            titleYZ[0] = 0;
            titleYZ[1] = 2;
            titleYZ[2] = -7;
            titleYZ[3] = 3;
            titleZX[0] = 1;
            titleZX[1] = 0;
            titleZX[2] = -3;
            titleZX[3] = -7;
            if (pz > 0.0) {
                titleZX[0] = 0;
                titleZX[3] = 14;
            }
            setTitlePositions(titleXY, titleYZ, titleZX);
        } else if (px > 0.0 && py <= 0.0) {
            final int[] titleXY = new int[4];
            final int[] titleYZ = new int[4];
            final int[] titleZX = new int[4];
            titleXY[0] = 0;
            titleXY[1] = 0;
            titleXY[2] = 7;
            titleXY[3] = 3;
            titleYZ[0] = 1;
            titleYZ[1] = 2;
            titleYZ[2] = -7;
            titleYZ[3] = 3;
            titleZX[0] = 1;
            titleZX[1] = 0;
            titleZX[2] = -3;
            titleZX[3] = -7;
            if (pz > 0.0) {
                titleZX[0] = 0;
                titleZX[3] = 14;
            }
            setTitlePositions(titleXY, titleYZ, titleZX);
        } else {
            final int[] titleXY = new int[4];
            final int[] titleYZ = new int[4];
            final int[] titleZX = new int[4];
            titleXY[0] = 0;
            titleXY[1] = 2;
            titleXY[2] = -7;
            titleXY[3] = 3;
            titleYZ[0] = 0;
            titleYZ[1] = 0;
            titleYZ[2] = 7;
            titleYZ[3] = 3;
            titleZX[0] = 1;
            titleZX[1] = 0;
            titleZX[2] = -3;
            titleZX[3] = -7;
            if (pz > 0.0) {
                titleZX[0] = 0;
                titleZX[3] = 14;
            }
            setTitlePositions(titleXY, titleYZ, titleZX);
        }
        // Only the YZ code is a stub (1). The codes for XY and ZX select full-width stubs, which
        // offsetLabels applies only if those planes have no enabled face.
        offsetLabels(0, 1, 0);
    }

    /**
     * Same ranges and linked-pair lengths as layoutPlanes, but with the quadrants mapped to the
     * opposite min or max corners. All planes use title positions built from m, and each branch
     * passes its own offsetLabels codes.
     */
    public final void layoutAlternate() {
        for (int i = 0; i < this.planeCount; ++i) {
            this.planes[i].range.data[0] = this.bounds[0].getComponent(i);
            this.planes[i].range.data[1] = this.bounds[1].getComponent(i);
        }
        final double del_x = this.planeXY.getRangeMax()
                - this.planeXY.getRangeMin();

        final double del_y = this.planeYZ.getRangeMax()
                - this.planeYZ.getRangeMin();

        final double del_z = this.planeZX.getRangeMax()
                - this.planeZX.getRangeMin();

        if (this.faceEnabled[0] && this.faceEnabled[3]) {
            this.planeXY.setTickSize(0.0, del_y, 0);
            this.planeYZ.setTickSize(0.0, del_x, 1);
            this.planeXY.setGridSize(0.0, del_y, 0);
            this.planeYZ.setGridSize(0.0, del_x, 1);
        }

        if (this.faceEnabled[2] && this.faceEnabled[5]) {
            this.planeYZ.setTickSize(0.0, del_z, 0);
            this.planeZX.setTickSize(0.0, del_y, 1);
            this.planeYZ.setGridSize(0.0, del_z, 0);
            this.planeZX.setGridSize(0.0, del_y, 1);
        }

        if (this.faceEnabled[4] && this.faceEnabled[1]) {
            this.planeZX.setTickSize(0.0, del_x, 0);
            this.planeXY.setTickSize(0.0, del_z, 1);
            this.planeZX.setGridSize(0.0, del_x, 0);
            this.planeXY.setGridSize(0.0, del_z, 1);
        }

        // m evaluates to 10.
        final int m = 2 * (int) Math.ceil(5.0);

        final double px = this.viewDirection.getComponent(0);
        final double py = this.viewDirection.getComponent(1);

        // Viewer on the negative x and y side: origins move to the maximum x and y, and linked
        // pairs are offset back by -del_x or -del_y.
        if (px <= 0.0 && py <= 0.0) {
            this.planeXY.setOrigin(0.0, this.bounds[1].getComponent(1),
                    this.bounds[0].getComponent(2));

            this.planeYZ.setOrigin(this.bounds[1].getComponent(0), 0.0,
                    this.bounds[0].getComponent(2));

            this.planeZX.setOrigin(this.bounds[1].getComponent(0),
                    this.bounds[0].getComponent(1), 0.0);

            setTitlePositions(new int[] { 2, 0, m, m },
                    new int[] { 2, 2, -m, m }, new int[] { 2, 2, -m, m });

            if (this.faceEnabled[0] && this.faceEnabled[3]) {
                this.planeXY.setGridOffset(0.0, -del_y, 0.0);
                this.planeYZ.setAxisOffset(-del_x, 0.0, 0.0);
            }
            if (this.faceEnabled[4] && this.faceEnabled[1]) {
                this.planeZX.setGridOffset(-del_x, del_y, 0.0);
            }
            offsetLabels(-1, -2, 1);
        } else if (px <= 0.0 && py > 0.0) {
            this.planeXY.setOrigin(0.0, this.bounds[0].getComponent(1),
                    this.bounds[0].getComponent(2));

            this.planeYZ.setOrigin(this.bounds[1].getComponent(0), 0.0,
                    this.bounds[0].getComponent(2));

            this.planeZX.setOrigin(this.bounds[0].getComponent(0),
                    this.bounds[0].getComponent(1), 0.0);

            setTitlePositions(new int[] { 2, 2, -m, m },
                    new int[] { 2, 0, m, m }, new int[] { 2, 2, -m, m });

            if (this.faceEnabled[0] && this.faceEnabled[3]) {
                this.planeYZ.setAxisOffset(-del_x, 0.0, 0.0);
            }
            if (this.faceEnabled[2] && this.faceEnabled[5]) {
                this.planeZX.setAxisOffset(del_x, 0.0, 0.0);
            }
            offsetLabels(0, -2, 0);
        } else if (px > 0.0 && py <= 0.0) {
            this.planeXY.setOrigin(0.0, this.bounds[1].getComponent(1),
                    this.bounds[0].getComponent(2));

            this.planeYZ.setOrigin(this.bounds[0].getComponent(0), 0.0,
                    this.bounds[0].getComponent(2));

            this.planeZX.setOrigin(this.bounds[1].getComponent(0),
                    this.bounds[1].getComponent(1), 0.0);

            setTitlePositions(new int[] { 2, 2, -m, m },
                    new int[] { 2, 0, m, m }, new int[] { 2, 2, -m, m });

            if (this.faceEnabled[0] && this.faceEnabled[3]) {
                this.planeXY.setGridOffset(0.0, -del_y, 0.0);
            }
            if (this.faceEnabled[4] && this.faceEnabled[1]) {
                this.planeZX.setGridOffset(-del_x, 0.0, 0.0);
            }
            if (this.faceEnabled[2] && this.faceEnabled[5]) {
                this.planeZX.setAxisOffset(-del_x, -del_y, 0.0);
            }
            offsetLabels(-1, 1, -1);
        } else {
            this.planeXY.setOrigin(0.0, this.bounds[0].getComponent(1),
                    this.bounds[0].getComponent(2));

            this.planeYZ.setOrigin(this.bounds[0].getComponent(0), 0.0,
                    this.bounds[0].getComponent(2));

            this.planeZX.setOrigin(this.bounds[0].getComponent(0),
                    this.bounds[1].getComponent(1), 0.0);

            setTitlePositions(new int[] { 2, 0, m, m },
                    new int[] { 2, 2, -m, m }, new int[] { 2, 2, -m, m });

            if (this.faceEnabled[4] && this.faceEnabled[1]) {
                this.planeZX.setGridOffset(0.0, -del_y, 0.0);
            }
            if (this.faceEnabled[2] && this.faceEnabled[5]) {
                this.planeZX.setAxisOffset(0.0, -del_y, 0.0);
            }
            offsetLabels(0, 1, -2);
        }
    }

    /**
     * Sends the same tick counts to every plane and mirrors them onto the sliders. No layout runs
     * until update(this).
     */
    public final void setTickCounts(final int xCount, final int yCount) {
        for (int k = 0; k < this.planeCount; ++k) {
            this.planes[k].setTickCounts(xCount, yCount);
        }
        this.sliderX.setValue(xCount);
        this.sliderY.setValue(yCount);
    }

    /**
     * Every plane expands its axes with the major step g1 and the minor step g2.
     */
    public final void setGridStep(final double g1, final double g2) {
        for (int i = 0; i < this.planeCount; ++i) {
            this.planes[i].expandAxes(g1, g2);
        }

        // A ruler grows when the new value comes within 0.5 of its maximum. With rulerX.max at 60,
        // g1 = 59.6 sets the limits to (0.1, 119.2), so the value set below stays in range.
        if (g1 >= this.rulerX.max - 0.5) {
            this.rulerX.setLimits(0.1, 2.0 * g1);
        }
        if (g2 >= this.rulerY.max - 0.5) {
            this.rulerY.setLimits(0.1, 2.0 * g2);
        }
        this.rulerX.setValue(g1);
        this.rulerY.setValue(g2);
    }

    /**
     * Stores the mode and sets gridLevel before any early return, so label offsets follow the mode
     * even without a selector.
     */
    public final void setViewMode(final int mode) {

        this.viewMode = mode;
        switch (this.viewMode) {
            case 0:
            case 1:
            case 2:
                this.gridLevel = 3;
                break;
            default:
                this.gridLevel = 2;
                break;
        }
        // Mode 1 requests detail 2 and every other mode detail 1, applied only to planes the
        // selector holds.
        int detail = 1;
        if (this.viewMode == 1) {
            detail = 2;
        }
        if (this.selector == null) {
            return;
        }

        for (int k = 0; k < this.planeCount; ++k) {
            if (this.selector.containsGeometry(this.planes[k])) {
                this.selector.setDetail(detail, this.planes[k]);
            }
        }

    }

    /**
     * Copies the corners and, when v is not null, the view direction. With autoScale on, it moves
     * gridStep by powers of two until the largest extent spans 4 to 16 steps, then rounds the
     * step. It returns early without touching the rulers when the box is under 1e-7 or the step is
     * already in range.
     */
    public final void applyView(final Vector3[] b, final Vector3 v) {
        Vector3.copyArray(this.bounds, 0, b, 0, 2);
        if (v != null) {
            this.viewDirection.copy(v);
        }
        if (!this.autoScale) {
            return;
        }
        final double x = this.bounds[1].getComponent(0) - this.bounds[0].getComponent(0);
        final double y = this.bounds[1].getComponent(1) - this.bounds[0].getComponent(1);
        final double z = this.bounds[1].getComponent(2) - this.bounds[0].getComponent(2);
        final double s = maxOf3(x, y, z);
        if (s < 1e-07) {
            return;
        }
        // A zero step would keep the doubling and halving loops from moving, so it is replaced
        // with 1 first.
        if (this.gridStep == 0.0) {
            this.gridStep = 1.0;
        }
        // keep the extent between 4 and 16 grid steps, then round the step
        if (s > 16.0 * this.gridStep) {
            do {
                this.gridStep *= 2.0;
            } while (s > 16.0 * this.gridStep && this.gridStep < 1000000.0);
        } else if (s < 4.0 * this.gridStep) {
            do {
                this.gridStep /= 2.0;
            } while (s < 4.0 * this.gridStep && this.gridStep > 0.0001);
        } else {
            return;
        }

        // Truncates the step to one significant digit within its decade. Example: extent 100 with
        // step 1 doubles to 2, 4 and 8, then 8 stays 8. Extent 1 halves to 0.25, which becomes
        // 0.2. Values exactly on a decade boundary match no branch and stay as they are.
        if (1.0 < this.gridStep && this.gridStep < 10.0) {
            this.gridStep = (int) this.gridStep;
        } else if (10.0 < this.gridStep && this.gridStep < 100.0) {
            this.gridStep -= (int) this.gridStep % 10;
        } else if (100.0 < this.gridStep && this.gridStep < 1000.0) {
            this.gridStep -= (int) this.gridStep % 100;
        } else if (1000.0 < this.gridStep && this.gridStep < 10000.0) {
            this.gridStep -= (int) this.gridStep % 1000;
        } else if (10000.0 < this.gridStep && this.gridStep < 100000.0) {
            this.gridStep -= (int) this.gridStep % 10000;
        } else if (0.1 < this.gridStep && this.gridStep < 1.0) {
            this.gridStep = (int) (10.0 * this.gridStep) / 10.0;
        } else if (0.01 < this.gridStep && this.gridStep < 0.1) {
            this.gridStep = (int) (100.0 * this.gridStep) / 100.0;
        } else if (0.001 < this.gridStep && this.gridStep < 0.01) {
            this.gridStep = (int) (1000.0 * this.gridStep) / 1000.0;
        }
        // Snaps the step into a few round values: 8 becomes 10, so extent 100 ends with rulers at
        // (0, 100) and (0, 20) and a call to setGridStep(10, 2.5).
        if (3.0 < this.gridStep && this.gridStep < 7.0) {
            this.gridStep = 5.0;
        } else if (7.0 < this.gridStep && this.gridStep < 15.0) {
            this.gridStep = 10.0;
        } else if (30.0 < this.gridStep && this.gridStep < 70.0) {
            this.gridStep = 50.0;
        } else if (80.0 < this.gridStep && this.gridStep < 120.0) {
            this.gridStep = 100.0;
        }

        this.rulerX.setLimits(0.0, 10.0 * this.gridStep);
        this.rulerY.setLimits(0.0, 2.0 * this.gridStep);
        setGridStep(this.gridStep, this.gridStep / 4.0);
    }

    /**
     * The view direction is taken from the cursor, and bounds are passed back to applyView as
     * their own source, so only the grid step can change here. update(this) then rebuilds the
     * faces for the new direction.
     */
    public final void setRotation(final ChartCursor pt) {
        this.viewDirection.copy(pt.getViewDirection());
        applyView(this.bounds, this.viewDirection);
        update(this);
    }

    /**
     * Same as setRotation.
     */
    public final void rotate(final ChartCursor pt) {
        setRotation(pt);
    }

    /**
     * The planes, plane array and controls must all exist before reset runs, because reset uses
     * each of them.
     */
    public CubeView(final int p) {
        super(p);
        setType(7);
        this.setName(StringTable.getString(15019));
        this.viewDirection = new Vector3(0.0, 0.0, -1.0);
        // The two entries become bounds[0] and bounds[1], the minimum and maximum corners read by
        // every layout.
        this.bounds = Vector3.resize(null, 2, 3);
        final Vector3 x_hat = new Vector3(1.0, 0.0, 0.0);
        final Vector3 y_hat = new Vector3(0.0, 1.0, 0.0);
        final Vector3 z_hat = new Vector3(0.0, 0.0, 1.0);
        this.planeXY = new PlotChart(x_hat, y_hat);
        this.planeYZ = new PlotChart(y_hat, z_hat);
        this.planeZX = new PlotChart(z_hat, x_hat);
        this.planes = new PlotChart[] { this.planeXY, this.planeYZ,
                this.planeZX };

        this.planeCount = 3;
        this.rulerX = new AxisScale(StringTable.getString(24191), this);
        this.rulerY = new AxisScale(StringTable.getString(24192), this);
        this.sliderX = new TickAxis(StringTable.getString(24193), this);
        this.sliderY = new TickAxis(StringTable.getString(24194), this);
        reset();
    }

    /**
     * Full rebuild: defaults first, then a layout for the restored mode, then each plane
     * regenerates its points.
     */
    public final void rebuild() {
        reset();
        resetFaces();
        this.planeXY.rebuildPoints();
        this.planeYZ.rebuildPoints();
        this.planeZX.rebuildPoints();
    }

    /**
     * Offsets are zeroed first because the layouts set them only in some quadrants; stale values
     * would otherwise carry over. Grid switches are reset from the face flags before the layout,
     * and offsetLabels inside the layout may switch them on again.
     */
    public final void resetFaces() {
        this.planeXY.setGridOffset(0.0, 0.0, 0.0);
        this.planeXY.setAxisOffset(0.0, 0.0, 0.0);
        this.planeYZ.setGridOffset(0.0, 0.0, 0.0);
        this.planeYZ.setAxisOffset(0.0, 0.0, 0.0);
        this.planeZX.setGridOffset(0.0, 0.0, 0.0);
        this.planeZX.setAxisOffset(0.0, 0.0, 0.0);
        this.planeXY.showMinorGrid = this.faceEnabled[1];
        this.planeYZ.showMinorGrid = this.faceEnabled[3];
        this.planeZX.showMinorGrid = this.faceEnabled[5];
        this.planeXY.showMajorGrid = this.faceEnabled[0];
        this.planeYZ.showMajorGrid = this.faceEnabled[2];
        this.planeZX.showMajorGrid = this.faceEnabled[4];
        // Modes 0 to 2 show all planes with the corner, face or alternate layout. Modes 3 to 5
        // hide ZX, XY or YZ with the corner layout, and modes 6 to 8 do the same with the face
        // layout. Both groups then use defaultOrder titles, and label stubs are added for the
        // modes that hide XY or YZ.
        switch (this.viewMode) {
            case 0:
                setFaceVisibility(true, true, true);
                layoutAtCorner();
                break;
            case 1:
                setFaceVisibility(true, true, true);
                layoutPlanes();
                break;
            case 2:
                setFaceVisibility(true, true, true);
                layoutAlternate();
                break;
            case 3:
                setFaceVisibility(true, true, false);
                layoutAtCorner();
                setTitlePositions(this.defaultOrder, this.defaultOrder,
                        this.defaultOrder);
                break;

            case 4:
                setFaceVisibility(false, true, true);
                layoutAtCorner();
                setTitlePositions(this.defaultOrder, this.defaultOrder,
                        this.defaultOrder);
                offsetLabels(0, 0, 1);
                break;
            case 5:
                setFaceVisibility(true, false, true);
                layoutAtCorner();
                setTitlePositions(this.defaultOrder, this.defaultOrder,
                        this.defaultOrder);
                offsetLabels(1, 0, 0);
                break;
            case 6:
                setFaceVisibility(true, true, false);
                layoutPlanes();
                setTitlePositions(this.defaultOrder, this.defaultOrder,
                        this.defaultOrder);
                break;

            case 7:
                setFaceVisibility(false, true, true);
                layoutPlanes();
                setTitlePositions(this.defaultOrder, this.defaultOrder,
                        this.defaultOrder);
                offsetLabels(0, 0, 1);
                break;
            case 8:
                setFaceVisibility(true, false, true);
                layoutPlanes();
                setTitlePositions(this.defaultOrder, this.defaultOrder,
                        this.defaultOrder);
                offsetLabels(1, 0, 0);
                break;
            default:
                setFaceVisibility(true, true, true);
                layoutAtCorner();
                break;
        }
    }

    /**
     * A self update rebuilds the faces and refreshes each plane before passing on to the parent.
     */
    public final boolean update(final Object source) {
        if (source == this) {
            resetFaces();
            this.planeXY.update(this.planeXY);
            this.planeYZ.update(this.planeYZ);
            this.planeZX.update(this.planeZX);
            return super.update(this);
        }
        // Ruler changes are read back from both rulers, applied as grid steps, and followed by a
        // full self update.
        if (source == this.rulerX || source == this.rulerY) {
            setGridStep(this.rulerX.getValue(), this.rulerY.getValue());
            return update(this);
        }
        // Slider changes are applied as tick counts to all planes, followed by a full self update.
        if (source == this.sliderX || source == this.sliderY) {
            setTickCounts(this.sliderX.value, this.sliderY.value);
            return update(this);
        }
        // Any other source goes to the parent without a relayout.
        return super.update(source);
    }
}
