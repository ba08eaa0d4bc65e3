/**
 * Keeps a 3D camera as a model-view matrix, which is a uniformly scaled rotation plus translation,
 * and its inverse, both kept in step, along with a screen projection built from the view size and
 * the scale parameter. Matrix changes end in updateCombined, which multiplies projection and
 * model-view into combined and combinedInv and, when per-axis scaling is on, folds scaleVec into
 * them. View direction, up hint, roll angle and interest point are rebuilt through updateView and
 * setTranslation, while the view length (the norm of the model-view's third row) acts as the zoom.
 * Mouse input goes through setDragStart and then handleDrag, which turns each move into an
 * incremental matrix in rotation/rotationInv and applies it according to mode and viewPlane.
 * Several getters return shared vectors that the next call overwrites.
 */
public final class OrientationViewer extends ModelBase {
    public static int baseSize = 100;
    /**
     * Computed once at class initialization as 1000·baseSize, 100000 with the default, so a later
     * change to baseSize leaves it unchanged; it is the projection's z diagonal, and its
     * reciprocal appears in the inverse.
     */
    public static double depthScale = 1000.0 * baseSize;
    /**
     * World units spanned by the smaller side of the view, and also the unit behind the zoom,
     * since getDistanceScale is unitScale divided by the view length.
     */
    public static double unitScale = 10.0;
    public Vector3 interestPoint;
    public Vector3 cameraPosition;
    public Vector3 viewDir;
    public Vector3 upHint;
    public Vector3 rightVec;
    public Vector3 upVec;
    public Vector3 upAxis;
    public double angleDegrees;
    public AxisScale angleParam;
    public double zoom;
    public AxisScale scaleParam;
    public AxisScale maxParam;
    public double centerParam;
    public AxisScale minParam;
    public double negCenterParam;
    public boolean needsRedraw;
    public Matrix defaultModel;
    public Matrix defaultModelInv;
    public Matrix projection;
    public Matrix projectionInv;
    public Matrix modelView;
    public Matrix modelViewInv;
    public Matrix combined;
    public Matrix combinedInv;
    /**
     * rotation and rotationInv hold only the latest drag increment, which may be a rotation, a
     * uniform scale or a translation; handleDrag resets them to identity each step, and
     * syncMatrices re-applies them.
     */
    public Matrix rotation;
    public Matrix rotationInv;
    public Matrix tempMatrix;
    public int mode;
    /**
     * When true, the increment is multiplied on the right of modelView, acting in model
     * coordinates; otherwise it goes on the left, acting in eye coordinates.
     */
    public boolean mirrored;
    public int viewPlane;
    public double viewHeight;
    public double viewWidth;
    public int screenHeight;
    public int screenWidth;
    /**
     * Running product of the uniform steps applied in scaling drags, starting at 1.
     */
    public double scaleFactor;
    /**
     * e raised to the sum of the last normalized pointer coordinates seen in a scaling drag, so
     * each step is the ratio of the new exponential to this one.
     */
    public double expScale;
    public double prevX;
    public double prevY;
    public double prevSum;
    public Vector3 prevVec;
    public Vector3 curVec;
    public Vector3 axisVec;
    public Vector3 homogeneousOrigin;
    /**
     * Normalized pointer coordinates of the drag start and of the latest move, two entries each.
     */
    public double[] startPosition;
    public double[] currentPosition;
    public Scene3DCanvas host;
    public Vector3 scaleVec;
    public boolean scalingEnabled;
    /**
     * Indexed by viewPlane: 0 is the perspective view, and 1 to 3 are the axis-aligned views set
     * up in reset.
     */
    public static final String[] viewNames = {"Perspective", "X-Y", "X-Z", "Y-Z"};

    public final void resetDefaults() {
        // Snapshots the current model-view and its inverse for resetView, and takes the present
        // scale value as the zoom that resetView restores.
        this.defaultModel.copy(this.modelView);
        this.defaultModelInv.copy(this.modelViewInv);
        this.zoom = this.scaleParam.getValue();
        return;
    }

    public final void reset() {
        super.reset();
        this.scaleParam.setLimits(0.0, 3.0, 0.01, 0.1);
        this.scaleParam.setDefaultValue(this.zoom);
        this.scaleParam.reset();
        this.angleParam.setLimits(-180.0, 180.0, 1.0, 10.0);
        this.angleParam.setDefaultValue(this.angleDegrees);
        this.angleParam.reset();
        // With the defaults 10 and -10 the span is 20, so max ranges over -30 to 50 and min over
        // -50 to 50, defaulting to 10 and -10.
        this.maxParam.setLimits(this.centerParam - 2.0 * (this.centerParam - this.negCenterParam), this.centerParam + 2.0 * (this.centerParam - this.negCenterParam), 0.1, 1.0);
        this.maxParam.setDefaultValue(this.centerParam);
        this.maxParam.reset();
        this.minParam.setLimits(this.negCenterParam - 2.0 * (this.centerParam - this.negCenterParam), this.centerParam + 2.0 * (this.centerParam - this.negCenterParam), 0.1, 1.0);
        this.minParam.setDefaultValue(this.negCenterParam);
        this.minParam.reset();
        this.needsRedraw = false;
        this.prevVec.set(0.0, 0.0, 1.0);
        this.homogeneousOrigin.set(0.0, 0.0, 0.0, 1.0);
        // The matrices return to identity before the view is built, so updateView reads a view
        // length of 1 and setTranslation works on the identity rotation.
        this.projection.setIdentity();
        this.projectionInv.setIdentity();
        this.modelView.setIdentity();
        this.modelViewInv.setIdentity();
        this.rotation.setIdentity();
        this.rotationInv.setIdentity();
        this.tempMatrix.setIdentity();
        this.combined.setIdentity();
        this.combinedInv.setIdentity();
        // Returns early while no positive view size has been set, leaving the projection at
        // identity.
        this.updateScaleMatrices();
        // Each view plane picks a view direction and a world up axis; for example, plane 1 looks
        // down -z with y up, which updateView turns into the identity rotation. Any other value
        // keeps the previous direction and up axis.
        switch (this.viewPlane) {
            case 0: {
                this.viewDir.set(0.1, 0.6, -0.4);
                this.upAxis.set(0.0, 0.0, 1.0);
                break;
            }
            case 1: {
                this.viewDir.set(0.0, 0.0, -1.0);
                this.upAxis.set(0.0, 1.0, 0.0);
                break;
            }
            case 2: {
                this.viewDir.set(0.0, 1.0, 0.0);
                this.upAxis.set(0.0, 0.0, 1.0);
                break;
            }
            case 3: {
                this.viewDir.set(-1.0, 0.0, 0.0);
                this.upAxis.set(0.0, 0.0, 1.0);
            }
        }
        // The up hint starts equal to the up axis, giving roll 0, and setTranslation places the
        // interest point at the origin before updateView rebuilds the rotation around it.
        this.upHint.copy(this.upAxis);
        this.setTranslation(new Vector3(0.0, 0.0, 0.0));
        this.updateView();
        this.resetDefaults();
    }

    public final void setScaleVector(Vector3 scale) {
        // The vector is stored by reference and only takes effect while scalingEnabled is true.
        this.scaleVec = scale;
        this.updateView();
    }

    public final void setScalingEnabled(boolean enabled) {
        this.scalingEnabled = enabled;
        this.updateView();
    }

    private final void updateScaleMatrices() {
        if (this.viewWidth <= 0.0 || this.viewHeight <= 0.0) {
            return;
        }
        // Example: a 400 by 300 view gives 300/10 = 30 pixels per unit, with y negated for screen
        // rows and the center at (199.5, 149.5).
        double pixelsPerUnit = Math.min(this.viewWidth, this.viewHeight) / unitScale;
        this.projection.data[0][0] = pixelsPerUnit;
        this.projection.data[1][1] = -pixelsPerUnit;
        this.projection.data[0][3] = (this.viewWidth - 1.0) / 2.0;
        this.projection.data[1][3] = (this.viewHeight - 1.0) / 2.0;
        this.projectionInv.data[0][0] = 1.0 / this.projection.data[0][0];
        this.projectionInv.data[1][1] = 1.0 / this.projection.data[1][1];
        this.projectionInv.data[0][3] = -this.projection.data[0][3] / this.projection.data[0][0];
        this.projectionInv.data[1][3] = -this.projection.data[1][3] / this.projection.data[1][1];
        // Perspective strength is the scale value over unitScale, so 0.5 gives w = 1 - 0.05·z. The
        // column-2 terms make x' = 30·x + 199.5·w, so after dividing by w the center stays fixed
        // and points farther along -z shrink toward it.
        double perspective = this.scaleParam.getValue() / unitScale;
        this.projection.data[0][2] = -perspective * this.projection.data[0][3];
        this.projection.data[1][2] = -perspective * this.projection.data[1][3];
        this.projection.data[3][2] = -perspective;
        this.projection.data[2][2] = depthScale;
        this.projectionInv.data[2][2] = 1.0 / depthScale;
        this.projectionInv.data[3][2] = perspective / depthScale;
        this.updateCombined();
    }

    /**
     * Moves the camera position to target, looking at the interest point (the translation), and
     * keeps the distance between them as the zoom. The roll angle is captured first and restored
     * after the view is rebuilt, so the roll survives.
     */
    public final void setPosition(Vector3 target) {
        double angle = this.computeAngle();
        // viewDir points from the target toward the interest point, and its length after per-axis
        // scaling becomes the new distance.
        this.viewDir.subtract(this.getTranslation(), target);
        if (this.scalingEnabled && this.scaleVec != null) {
            int i = 0;
            do {
                this.viewDir.data[i] = this.viewDir.data[i] * this.scaleVec.data[i];
            } while (++i < 3);
        }
        double distance = this.viewDir.magnitude();
        this.updateView();
        // This runs after updateView, which keeps the old view length, so the new distance
        // replaces it: a distance of 2 sets the length to 5, and getDistanceScale then returns 2
        // again.
        this.applyScaleFactor(distance);
        this.setRotationAngle(angle);
    }

    /**
     * Returns the camera position: the point a distance of unitScale/viewLength before the
     * interest point along the view direction. The result lives in the shared cameraPosition, so the
     * next call overwrites it.
     */
    public final Vector3 getPosition() {
        double distance = this.getDistanceScale();
        Vector3 position = this.getTranslation();
        Vector3 direction = this.computeViewDirection();
        // Example: an interest point at the origin, direction (0,0,-1) and view length 2 give a
        // distance of 5 and a camera at (0,0,5).
        int i = 0;
        do {
            this.cameraPosition.data[i] = position.data[i] - distance * direction.data[i];
        } while (++i < 3);
        return this.cameraPosition;
    }

    private final void updateCombined() {
        this.combined.setProduct(this.projection, this.modelView);
        this.combinedInv.setProduct(this.modelViewInv, this.projectionInv);
        // With scaling, combined becomes projection·modelView·S by scaling its first three
        // columns, and combinedInv becomes S⁻¹·modelViewInv·projectionInv by dividing its first
        // three rows; scale (2,1,1) doubles column 0 of one and halves row 0 of the other.
        if (this.scalingEnabled && this.scaleVec != null) {
            int row = 0;
            do {
                int col = 0;
                do {
                    this.combined.data[row][col] = this.combined.data[row][col] * this.scaleVec.getComponent(col);
                } while (++col < 3);
            } while (++row < 4);
            row = 0;
            do {
                int col = 0;
                do {
                    this.combinedInv.data[row][col] = this.combinedInv.data[row][col] / this.scaleVec.getComponent(row);
                } while (++col < 4);
            } while (++row < 3);
        }
    }

    public final void setMinLimit(double value) {
        this.minParam.setValue(value);
    }

    public final void setScale(double scale) {
        // Exact equality skips the projection rebuild when the value is unchanged.
        if (this.scaleParam.getValue() == scale) {
            return;
        }
        this.scaleParam.setValue(scale);
        this.updateScaleMatrices();
    }

    public final double getScale() {
        return this.scaleParam.getValue();
    }

    public final double getMinLimit() {
        return this.minParam.getValue();
    }

    public final void applyScaleFactor(double distance) {
        this.applyZoom(unitScale / distance);
    }

    public final double getDistanceScale() {
        return unitScale / this.getViewLength();
    }

    public final void setViewDirection(Vector3 direction) {
        // The roll is captured before the new direction is set and restored after updateView, as
        // in setPosition; the view length and interest point are kept.
        double angle = this.computeAngle();
        if (this.scalingEnabled && this.scaleVec != null) {
            int i = 0;
            do {
                this.viewDir.data[i] = direction.data[i] * this.scaleVec.data[i];
            } while (++i < 3);
        } else {
            this.viewDir.copy(direction);
        }
        this.updateView();
        this.setRotationAngle(angle);
    }

    public final Vector3 computeViewDirection() {
        double length = this.getViewLength();
        if (this.scalingEnabled && this.scaleVec != null) {
            int i = 0;
            do {
                // Row 2 holds -length·viewDir, so dividing by -length recovers the unit direction,
                // and dividing by scaleVec undoes the per-axis scaling. The result overwrites the
                // shared viewDir.
                this.viewDir.data[i] = -this.modelView.data[2][i] / length / this.scaleVec.data[i];
            } while (++i < 3);
            return this.viewDir;
        }
        int i = 0;
        do {
            this.viewDir.data[i] = -this.modelView.data[2][i] / length;
        } while (++i < 3);
        return this.viewDir;
    }

    public final void applyZoom(double zoomFactor) {
        // ratio rescales the upper three rows so the view length becomes zoomFactor; for example,
        // length 2 and factor 5 give ratio 2.5. The inverse's rotation part is divided to match,
        // while its translation column, the interest point, is left as is.
        double ratio = zoomFactor / this.getViewLength();
        int row = 0;
        do {
            int col = 0;
            do {
                this.modelView.data[row][col] = this.modelView.data[row][col] * ratio;
                this.modelViewInv.data[row][col] = this.modelViewInv.data[row][col] / ratio;
            } while (++col < 3);
            this.modelView.data[row][3] = this.modelView.data[row][3] * ratio;
        } while (++row < 3);
        this.updateCombined();
    }

    public final double getViewLength() {
        // Norm of the third row of the rotation part, which updateView builds as length times the
        // unit view direction, so it equals the model-view's uniform scale.
        return Math.sqrt(this.modelView.data[2][0] * this.modelView.data[2][0] + this.modelView.data[2][1] * this.modelView.data[2][1] + this.modelView.data[2][2] * this.modelView.data[2][2]);
    }

    public final void setUpHint(Vector3 up) {
        // The hint need not be orthogonal to the view, since updateView uses only its orthogonal
        // part.
        this.upHint.copy(up);
        this.updateView();
    }

    public final Vector3 getUpVector() {
        double length = this.getViewLength();
        int i = 0;
        do {
            // Row 1 divided by the view length is the current unit up vector. It is written into
            // upHint, so calling this replaces the stored up hint.
            this.upHint.data[i] = this.modelView.data[1][i] / length;
        } while (++i < 3);
        return this.upHint;
    }

    /**
     * The scale parameter is created before the zoom check, so it reads zoom 0.5 in perspective
     * and 0.0 in axis views once reset runs.
     */
    public OrientationViewer(Scene3DCanvas host, int viewPlane) {
        this.interestPoint = new Vector3(3);
        this.cameraPosition = new Vector3(3);
        this.viewDir = new Vector3(3);
        this.upHint = new Vector3(3);
        this.rightVec = new Vector3(3);
        this.upVec = new Vector3(3);
        this.upAxis = new Vector3(3);
        this.angleDegrees = 0.0;
        this.zoom = 0.5;
        this.centerParam = unitScale;
        this.negCenterParam = -unitScale;
        this.tempMatrix = new Matrix(4);
        this.defaultModel = new Matrix(4);
        this.defaultModelInv = new Matrix(4);
        this.projection = new Matrix(4);
        this.projectionInv = new Matrix(4);
        this.modelView = new Matrix(4);
        this.modelViewInv = new Matrix(4);
        this.combined = new Matrix(4);
        this.combinedInv = new Matrix(4);
        this.rotation = new Matrix(4);
        this.rotationInv = new Matrix(4);
        this.mirrored = false;
        this.scaleFactor = 1.0;
        this.prevVec = new Vector3(3);
        this.curVec = new Vector3(3);
        this.axisVec = new Vector3(3);
        this.homogeneousOrigin = new Vector3(4);
        this.startPosition = new double[2];
        this.currentPosition = new double[2];
        this.scalingEnabled = false;
        this.host = host;
        this.viewPlane = viewPlane;
        this.scaleParam = new AxisScale(StringTable.getString(24338), this);
        if (this.viewPlane != 0) {
            this.zoom = 0.0;
        }
        this.angleParam = new AxisScale(StringTable.getString(24219), this);
        this.maxParam = new AxisScale(StringTable.getString(24220), this);
        this.minParam = new AxisScale(StringTable.getString(24221), this);
        // reset sets limits on all four parameters and rebuilds every matrix, so it must run after
        // all of them are created above.
        this.reset();
        this.parent = host;
    }

    public final void handleDrag(int x, int y, boolean constrained) {
        Scene3DCanvas.toNormalizedCoordinates(this.currentPosition, x, y, this.screenWidth, this.screenHeight);
        // A move back to the exact drag start counts as no motion and changes nothing.
        if (this.currentPosition[0] == this.startPosition[0] && this.currentPosition[1] == this.startPosition[1]) {
            return;
        }
        boolean verticalDrag = false;
        // The increment matrices are reset here so they carry only this step's change.
        this.rotation.setIdentity();
        this.rotationInv.setIdentity();
        if (this.mode == 1) {
            // uniform scaling driven by the drag distance
            double scale = Math.exp(this.currentPosition[0] + this.currentPosition[1]);
            // Each step is the ratio of successive exponentials, so the steps multiply to e^(x+y)
            // relative to the start: from (0,0) to (0.1,0.1) gives about 1.221, then moving to
            // (0.2,0.1) gives a further 1.105.
            double step = scale / this.expScale;
            this.rotation.data[0][0] = step;
            this.rotation.data[1][1] = step;
            this.rotation.data[2][2] = step;
            this.rotationInv.data[0][0] = 1.0 / step;
            this.rotationInv.data[1][1] = 1.0 / step;
            this.rotationInv.data[2][2] = 1.0 / step;
            this.scaleFactor *= step;
            this.expScale = scale;
        } else if (this.mode != 3 && this.viewPlane == 0) {
            if (this.mode == 0 && this.viewPlane == 0) {
                // free rotation on a virtual sphere
                this.curVec.projectToSphere(this.currentPosition[0], this.currentPosition[1]);
                // With constrained set, one coordinate of both sphere points is zeroed. If the
                // pointer's y equals the start's, the y coordinate is zeroed, giving rotation
                // about y; otherwise the x coordinate is zeroed, giving rotation about x.
                if (constrained) {
                    int axis = 0;
                    if (this.currentPosition[1] == this.startPosition[1]) {
                        axis = 1;
                    }
                    if (this.prevVec.getComponent(axis) != 0.0) {
                        this.prevVec.setEntry(axis, 0.0);
                        this.prevVec.normalize();
                    }
                    this.curVec.setEntry(axis, 0.0);
                    this.curVec.normalize();
                }
                double cosine = Vector3.dot(this.curVec, this.prevVec);
                // Rounding can push the dot product of unit vectors just past ±1, where acos would
                // yield NaN, so such steps are skipped.
                if (cosine < -1.0 || cosine > 1.0) {
                    return;
                }
                // The angle is amplified by 1.5, so a cosine of 0.98 (about 0.200 radians) turns
                // by about 0.300 radians.
                double angle = 1.5 * Math.acos(cosine);
                if (angle < 1e-10) {
                    return;
                }
                // prevVec advances before the axis check, so a step with parallel points still
                // moves the reference point.
                this.axisVec.setCross(this.prevVec, this.curVec);
                this.prevVec.copy(this.curVec);
                if (this.axisVec.magnitude() < 1e-10) {
                    return;
                }
                if (!Scene.setAxisRotation(this.rotation, this.axisVec, angle)) {
                    return;
                }
                this.rotationInv.setInverse(this.rotation);
            } else if (this.mode == 17 && this.viewPlane == 0) {
                // rotation restricted to a single axis chosen by the drag direction
                this.curVec.projectToSphere(this.currentPosition[0], this.currentPosition[1]);
                int rotationAxis;
                int flattenedComponent;
                // A drag with unchanged x rotates about x with the x component flattened. One with
                // unchanged y rotates about z with the y component flattened and sets
                // verticalDrag. A drag that changes both is ignored.
                if (this.currentPosition[0] == this.startPosition[0]) {
                    rotationAxis = 0;
                    flattenedComponent = 0;
                    verticalDrag = false;
                } else {
                    if (this.currentPosition[1] != this.startPosition[1]) {
                        return;
                    }
                    rotationAxis = 2;
                    flattenedComponent = 1;
                    verticalDrag = true;
                }
                this.curVec.setEntry(flattenedComponent, 0.0);
                if (!this.curVec.normalize()) {
                    return;
                }
                if (this.prevVec.getComponent(flattenedComponent) != 0.0) {
                    this.prevVec.setEntry(flattenedComponent, 0.0);
                    if (!this.prevVec.normalize()) {
                        this.prevVec.copy(this.curVec);
                        return;
                    }
                }
                double cosine = Vector3.dot(this.curVec, this.prevVec);
                if (cosine < -1.0 || cosine > 1.0) {
                    return;
                }
                double angle = 1.5 * Math.acos(cosine);
                if (angle < 1e-10) {
                    this.prevVec.copy(this.curVec);
                    return;
                }
                // For z spins the angle's sign follows the up hint, flipping when its z component
                // is below zero.
                if (verticalDrag && this.upHint.getComponent(2) < 0.0) {
                    angle = -angle;
                }
                this.axisVec.setCross(this.prevVec, this.curVec);
                // Only the sign of the cross product's flattened component is kept, so the axis
                // becomes exactly +1 or -1 along the chosen axis, with the other two components
                // zeroed.
                if (this.axisVec.getComponent(flattenedComponent) < 0.0) {
                    this.axisVec.setEntry(rotationAxis, -1.0);
                } else {
                    this.axisVec.setEntry(rotationAxis, 1.0);
                }
                this.axisVec.setEntry((rotationAxis + 1) % 3, 0.0);
                this.axisVec.setEntry((rotationAxis + 2) % 3, 0.0);
                this.prevVec.copy(this.curVec);
                if (!Scene.setAxisRotation(this.rotation, this.axisVec, angle)) {
                    return;
                }
                this.rotationInv.setInverse(this.rotation);
                if (verticalDrag) {
                    // rotate about the current position instead of the origin
                    Vector3 position = this.getTranslation();
                    // With the per-axis scale on, the spin acts on scaled points, so it turns
                    // about the scaled interest point.
                    if (this.scalingEnabled && this.scaleVec != null) {
                        position = new Vector3(this.modelViewInv.data[0][3], this.modelViewInv.data[1][3], this.modelViewInv.data[2][3]);
                    }
                    // The translation column becomes p - R·p, so the rotation pivots about p
                    // instead of the origin; the inverse gets p - R⁻¹·p the same way.
                    Vector3 offset = new Vector3(3);
                    offset.transform(this.rotation, position, false);
                    offset.subtract(position, offset);
                    int row = 0;
                    do {
                        this.rotation.setEntry(row, 3, offset.getComponent(row));
                    } while (++row < 3);
                    offset.transform(this.rotationInv, position, false);
                    offset.subtract(position, offset);
                    int invRow = 0;
                    do {
                        this.rotationInv.setEntry(invRow, 3, offset.getComponent(invRow));
                    } while (++invRow < 3);
                }
            } else {
                if (this.mode != 4) {
                    return;
                }
                // translation along the viewing axis
                double offsetX = this.currentPosition[0] * unitScale / 2.0;
                double offsetY = this.currentPosition[1] * unitScale / 2.0;
                // Movement along the eye z axis follows the change in x+y, with one normalized
                // unit worth unitScale/2 = 5 world units; a pointer at (0.2, 0.1) gives a sum of
                // 1.5, so from a start sum of 0 it moves 1.5.
                double sum = offsetX + offsetY;
                double delta = sum - this.prevSum;
                this.rotation.data[2][3] = delta;
                this.rotationInv.data[2][3] = -delta;
                this.prevX = offsetX;
                this.prevY = offsetY;
                this.prevSum = sum;
            }
        } else {
            // pan in the view plane
            double offsetX = this.currentPosition[0] * unitScale / 2.0;
            double offsetY = this.currentPosition[1] * unitScale / 2.0;
            // Moving the pointer from normalized (0,0) to (0.2,-0.1) pans by (1.0,-0.5) world
            // units in eye x and y.
            double deltaX = offsetX - this.prevX;
            double deltaY = offsetY - this.prevY;
            this.rotation.data[0][3] = deltaX;
            this.rotation.data[1][3] = deltaY;
            this.rotationInv.data[0][3] = -deltaX;
            this.rotationInv.data[1][3] = -deltaY;
            this.prevX = offsetX;
            this.prevY = offsetY;
        }
        // host.applicationFlag or a mode 17 z spin applies the step on the right, in model
        // coordinates, so the z spin turns about model z; otherwise the step acts on the left, in
        // eye coordinates.
        this.mirrored = this.host.applicationFlag || this.mode == 17 && verticalDrag;
        if (this.mirrored) {
            this.modelView.rightMultiply(this.rotation);
            this.modelViewInv.leftMultiply(this.rotationInv);
        } else {
            this.modelView.leftMultiply(this.rotation);
            this.modelViewInv.rightMultiply(this.rotationInv);
        }
        this.updateCombined();
        // Free rotations and single-axis x rotations then refresh the roll parameter from the new
        // orientation; scaling, pan, depth translation and z spins do not.
        if (this.mode != 1 && this.mode != 3 && this.viewPlane == 0) {
            if (this.mode == 0 && this.viewPlane == 0) {
                this.computeAngle();
            } else if (this.mode == 17 && this.viewPlane == 0 && !verticalDrag) {
                this.computeAngle();
            }
        }
    }

    public final void setDragStart(int x, int y) {
        Scene3DCanvas.toNormalizedCoordinates(this.startPosition, x, y, this.screenWidth, this.screenHeight);
        // Seeds each per-drag reference from the press point, so the first move measures its
        // change from there: expScale for scaling, prevX/prevY/prevSum in units of unitScale/2 for
        // pan and depth, and prevVec on the sphere for rotation.
        this.expScale = Math.exp(this.startPosition[0] + this.startPosition[1]);
        this.prevX = this.startPosition[0] * unitScale / 2.0;
        this.prevY = this.startPosition[1] * unitScale / 2.0;
        this.prevSum = this.prevX + this.prevY;
        this.prevVec.projectToSphere(this.startPosition[0], this.startPosition[1]);
    }

    public final void resetView() {
        // Restores the snapshot taken by resetDefaults, then resets the scale parameter to its
        // saved zoom and rebuilds the projection from it.
        this.modelView.copy(this.defaultModel);
        this.modelViewInv.copy(this.defaultModelInv);
        // The range here allows up to 5, unlike the 3 that reset sets.
        this.scaleParam.setLimits(0.0, 5.0, 0.01, 0.1);
        this.scaleParam.setDefaultValue(this.zoom);
        this.scaleParam.reset();
        this.updateScaleMatrices();
    }

    public final int getViewPlane() {
        return this.viewPlane;
    }

    public final void setMaxLimit(double value) {
        this.maxParam.setValue(value);
    }

    public final double getMaxLimit() {
        return this.maxParam.getValue();
    }

    public final void setNeedsRedraw(boolean needsRedraw) {
        this.needsRedraw = needsRedraw;
    }

    public final void setViewSize(double width, double height) {
        // Non-positive sizes are ignored, so pixelsPerUnit and its reciprocal stay finite.
        if (width <= 0.0 || height <= 0.0) {
            return;
        }
        this.viewWidth = width;
        this.viewHeight = height;
        this.updateScaleMatrices();
    }

    /**
     * The translation column is set to -R·p, so that p maps to the eye origin. The inverse simply
     * stores p. The input must have at least three components.
     * With the per-axis scale S on, they are -R·S·p and S·p, as combined scales p by S first.
     */
    public final void setTranslation(Vector3 position) {
        int size = position.size();
        int row = 0;
        do {
            this.modelView.data[row][3] = 0.0;
            int col = 0;
            while (col < size) {
                if (this.scalingEnabled && this.scaleVec != null) {
                    this.modelView.data[row][3] = this.modelView.data[row][3] - this.modelView.data[row][col] * position.data[col] * this.scaleVec.data[col];
                } else {
                    this.modelView.data[row][3] = this.modelView.data[row][3] - this.modelView.data[row][col] * position.data[col];
                }
                ++col;
            }
            this.modelViewInv.data[row][3] = position.data[row];
            if (this.scalingEnabled && this.scaleVec != null) {
                this.modelViewInv.data[row][3] = position.data[row] * this.scaleVec.data[row];
            }
        } while (++row < 3);
        this.updateCombined();
    }

    /**
     * Reads the interest point from the inverse's translation column. The result is the shared
     * interestPoint, overwritten on each call.
     */
    public final Vector3 getTranslation() {
        if (this.scalingEnabled && this.scaleVec != null) {
            int i = 0;
            do {
                // Example: an inverse column of (2,4,6) with scale (2,2,3) gives the interest
                // point (1,2,2).
                this.interestPoint.data[i] = this.modelViewInv.data[i][3] / this.scaleVec.data[i];
            } while (++i < 3);
            return this.interestPoint;
        }
        int i = 0;
        do {
            this.interestPoint.data[i] = this.modelViewInv.data[i][3];
        } while (++i < 3);
        return this.interestPoint;
    }

    public final boolean update(Object source) {
        if (source == this.scaleParam) {
            // setScale sees its own value as unchanged and returns early, so the projection
            // rebuild has to be called here directly.
            this.setScale(this.scaleParam.getValue());
            this.updateScaleMatrices();
            return super.update(null);
        }
        if (source == this.angleParam) {
            this.setRotationAngle(this.angleParam.getValue());
            return super.update(null);
        }
        if (source == this.maxParam) {
            // Max and min are kept ordered by moving the other one along; setting max to 3 while
            // min is 5 also sets min to 3.
            if (this.maxParam.getValue() < this.minParam.getValue()) {
                this.minParam.setValue(this.maxParam.getValue());
            }
            return super.update(null);
        }
        if (source == this.minParam) {
            if (this.minParam.getValue() > this.maxParam.getValue()) {
                this.maxParam.setValue(this.minParam.getValue());
            }
            return super.update(null);
        }
        return super.update(source);
    }

    public final void beginDrag(int x, int y) {
        this.setDragStart(x, y);
    }

    private final void updateView() {
        // The interest point is read before the loop overwrites the inverse's translation column,
        // and setTranslation restores it at the end.
        Vector3 position = this.getTranslation();
        this.viewDir.normalize();
        // upVec is the part of the up hint orthogonal to the view direction. When they are
        // parallel it cannot be normalized, so the hint is nudged by +1 in y and then by +1 in z
        // up to twice, which changes the stored hint.
        this.upVec = this.upHint.orthogonalPart(this.upVec, this.viewDir);
        if (!this.upVec.normalize()) {
            this.upHint.data[1] = this.upHint.data[1] + 1.0;
            this.upVec = this.upHint.orthogonalPart(this.upVec, this.viewDir);
            if (!this.upVec.normalize()) {
                this.upHint.data[2] = this.upHint.data[2] + 1.0;
                this.upVec = this.upHint.orthogonalPart(this.upVec, this.viewDir);
                if (!this.upVec.normalize()) {
                    this.upHint.data[2] = this.upHint.data[2] + 1.0;
                    this.upVec = this.upHint.orthogonalPart(this.upVec, this.viewDir);
                }
            }
        }
        // Example: view direction (0,0,-1) and up (0,1,0) give right (1,0,0), so the rows right,
        // up and -viewDir form the identity. The rows keep the current view length as a uniform
        // scale, and the inverse's columns are divided by it.
        this.rightVec.setCross(this.viewDir, this.upVec);
        double length = this.getViewLength();
        int i = 0;
        do {
            this.modelView.data[0][i] = length * this.rightVec.data[i];
            this.modelView.data[1][i] = length * this.upVec.data[i];
            this.modelView.data[2][i] = -length * this.viewDir.data[i];
            this.modelViewInv.data[i][0] = this.rightVec.data[i] / length;
            this.modelViewInv.data[i][1] = this.upVec.data[i] / length;
            this.modelViewInv.data[i][2] = -this.viewDir.data[i] / length;
            this.modelViewInv.data[i][3] = -this.modelView.data[i][3];
        } while (++i < 3);
        this.setTranslation(position);
        this.updateCombined();
    }

    public final void syncMatrices() {
        // Re-applies the last drag increment, choosing the side the same way handleDrag does.
        if (this.mirrored) {
            this.modelView.rightMultiply(this.rotation);
            this.modelViewInv.leftMultiply(this.rotationInv);
        } else {
            this.modelView.leftMultiply(this.rotation);
            this.modelViewInv.rightMultiply(this.rotationInv);
        }
        this.updateCombined();
    }

    public final void setZoom(double distance) {
        // A distance of 5 gives a zoom factor of 10/5.5, making getDistanceScale 5.5, ten percent
        // beyond the requested distance.
        this.applyZoom(unitScale / (1.1 * distance));
    }

    public final boolean isNeedsRedraw() {
        return this.needsRedraw;
    }

    public final void setRotationAngle(double degrees) {
        if (this.angleParam.getValue() != degrees) {
            this.angleParam.setValue(degrees);
        }
        Vector3 direction = this.computeViewDirection();
        // The reference up is the world up axis with its view-direction part removed. When the
        // view runs along that axis, y and z of the up axis are swapped to get another reference,
        // and if that also fails the method returns without rebuilding the view.
        this.upVec = this.upAxis.orthogonalPart(this.upVec, direction);
        if (!this.upVec.normalize()) {
            Vector3 swapped = Vector3.copyOf(this.upAxis);
            double z = swapped.getComponent(2);
            swapped.setEntry(2, swapped.getComponent(1));
            swapped.setEntry(1, z);
            this.upVec = swapped.orthogonalPart(this.upVec, direction);
            if (!this.upVec.normalize()) {
                return;
            }
        }
        this.rightVec.setCross(this.upVec, direction);
        // Roll turns the reference up toward right: 0 degrees gives the reference up itself and 90
        // degrees gives rightVec, and the result becomes the up hint for updateView.
        double radians = degrees * 0.017453292519943295;
        this.upHint.blend(Math.cos(radians), this.upVec, Math.sin(radians), this.rightVec);
        this.updateView();
    }

    public final double computeAngle() {
        // Measures the roll as the signed angle between the current up vector and the projected
        // world up axis about the view direction, then stores it in degrees in the angle parameter
        // and returns it. The two getters overwrite the shared viewDir and upHint.
        Vector3 direction = this.computeViewDirection();
        this.upVec = this.upAxis.orthogonalPart(this.upVec, direction);
        Vector3 up = this.getUpVector();
        this.angleParam.setValue(Vector3.signedAngle(up, this.upVec, direction) * 180.0 / Math.PI);
        return this.angleParam.getValue();
    }

}
