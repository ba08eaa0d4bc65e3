/**
 * Keeps a view transform and a model transform, each as a matrix with its inverse, and updates
 * them step by step from mouse drags. beginDrag records the press point and seeds the
 * last-position fields. Each updateDrag measures the change since the previous event and, by
 * dragState, builds a deltaMatrix composed into viewMatrix or a rotationMatrix composed into
 * modelMatrix, with dragMode choosing zoom, translation or rotation. Each change to a matrix is
 * mirrored on its inverse with the inverted factor on the opposite side. applyRotation applies the
 * last built increment once more.
 */
public final class ModelCamera
extends ModelBase {
	public Matrix modelMatrix = new Matrix();
	public Matrix modelInverse = new Matrix();
	/**
	 * Holds the increment built by the latest state-2 drag event, which is composed onto
	 * modelMatrix.
	 */
	public Matrix rotationMatrix = new Matrix();
	public Matrix rotationInverse = new Matrix();
	public Matrix viewMatrix = new Matrix(4); // Has inverse
	public Matrix viewInverse = new Matrix(4);
	public Matrix deltaMatrix = new Matrix(4);
	public Matrix deltaInverse = new Matrix(4);
	/**
	 * Copied in by setStartMatrices. Unless applicationFlag is set or mode 17 is active, state-1
	 * increments are applied between this matrix and its inverse.
	 */
	public Matrix startMatrix = new Matrix(4);
	public Matrix startInverse = new Matrix(4);

	/**
	 * dragMode picks the gesture. In state 1, mode 1 zooms, 3 translates in x and y, 4 moves along
	 * z, 0 rotates freely and 17 rotates about one axis. A nonzero lockMode turns any non-zoom
	 * state-1 drag into translation.
	 */
	public int dragMode, lockMode;

	/**
	 * State 0 ignores drags, 1 edits the view matrices and 2 edits the model matrices.
	 */
	public int dragState;
	public double scale, zoom = 1.0;

	public int viewHeight, viewWidth;
	public double lastExp; // exponential "zoom" value
	public double lastX, lastY, lastSum;
		// last values for computing drag deltas

	public Vector3 startVector = new Vector3(3);
	public Vector3 currentVector = new Vector3(3);
	public Vector3 axisVector = new Vector3(3);
	public double[] startPosition = new double[2];
	public double[] currentPosition = new double[2];

	public Scene3DCanvas viewer;

	/**
	 * When centered, mouse coordinates are shifted so the point (offsetX, offsetY) maps to the
	 * middle of the view.
	 */
	public boolean centered = false;
	public int offsetX, offsetY;

	/**
	 * Turns matrix into the identity with a rotation in the (row, column) plane. For row 0, column
	 * 1 and angle π/2 it sets [0][1] = -1 and [1][0] = 1, carrying the first axis onto the second.
	 */
	public static void rotatePlane(Matrix matrix, int row, int column, double angle) {
		matrix.setIdentity();
		matrix.data[row][row] = Math.cos(angle);
		matrix.data[row][column] = -Math.sin(angle);
		matrix.data[column][row] = Math.sin(angle);
		matrix.data[column][column] = Math.cos(angle);
	}

	public static Class cameraClass;

	public final void reset() {
		super.reset();
		startVector.set(0.0, 0.0, 1.0);
		modelMatrix.setIdentity(); modelInverse.setIdentity();
		rotationMatrix.setIdentity(); rotationInverse.setIdentity();
		viewMatrix.setIdentity(); viewInverse.setIdentity();
		deltaMatrix.setIdentity(); deltaInverse.setIdentity();
	}

	public static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch(ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	/**
	 * Only height is stored. Width just has to be positive, like height, for the call to take
	 * effect.
	 */
	public final void setScale(double width, double height) {
		if(!(width <= 0.0) && !(height <= 0.0)) {
			this.scale = height;
		}
	}

	/**
	 * A null matrix means identity. The inverse is recomputed and the pending delta is cleared
	 * back to identity.
	 */
	public final void setViewMatrix(Matrix newMatrix) {
		startVector.set(0.0, 0.0, 1.0);
		if(newMatrix != null) {
			viewMatrix.copy(newMatrix);
		}
		else {
			viewMatrix.setIdentity();
		}
		viewInverse.setInverse(viewMatrix);
		deltaMatrix.setIdentity();
		deltaInverse.setIdentity();
	}

	/**
	 * Copies the model pair, resizing each target and the matching rotation matrix to the
	 * argument's shape, then clears the rotation increment. A null argument gives identity.
	 */
	public final void setTransforms(Matrix mtx, Matrix mtxInv) {
		startVector.set(0.0, 0.0, 1.0);
		if(mtx != null) {
			modelMatrix.setSize(mtx.rowCount, mtx.columnCount);
			modelMatrix.copy(mtx);

			rotationMatrix.setSize(mtx.rowCount, mtx.columnCount);
		}
		else {
			modelMatrix.setIdentity();
		}
		if(mtxInv != null) {
			modelInverse.setSize(mtxInv.rowCount, mtxInv.columnCount);
			modelInverse.copy(mtxInv);
			rotationInverse.setSize(mtxInv.rowCount, mtxInv.columnCount);
		}
		else {
			modelInverse.setIdentity();
		}
		rotationMatrix.setIdentity();
		rotationInverse.setIdentity();
	}

	/**
	 * Works like rotatePlane but fills in Scene.cosh and Scene.sinh with both off-diagonal entries
	 * positive. Callers invert the result with setInverse rather than by transposing.
	 */
	public static void rotatePlaneFast(Matrix matrix, int row, int column, double angle) {
		matrix.setIdentity();
		matrix.data[row][row] = Scene.cosh(angle);
		matrix.data[row][column] = Scene.sinh(angle);
		matrix.data[column][row] = Scene.sinh(angle);
		matrix.data[column][column] = Scene.cosh(angle);
	}

	public ModelCamera(Scene3DCanvas viewer) {
		this.viewer = viewer;
		lockMode = 0;
		// The class is final, so this test holds for every instance and reset always runs.
		if(getClass() == (cameraClass != null ? cameraClass : (cameraClass = ModelCamera.class))) {
			reset();
		}
		parent = viewer;
	}

	public final void setStartMatrices(Matrix viewMatrix, Matrix viewInverse) {
		startMatrix.copy(viewMatrix);
		startInverse.copy(viewInverse);
	}

	/**
	 * Relies on beginDrag for this gesture, which seeds startPosition, the last-position fields
	 * and startVector.
	 */
	public final void updateDrag(int mouseX, int mouseY, boolean constrained) {
		double stepX = 0.0, stepY = 0.0;
		if(!centered) {
			Scene3DCanvas.toNormalizedCoordinates(currentPosition,
							mouseX, mouseY, viewWidth, viewHeight);
		}
		else {
			// viewWidth / 2 is integer division, so the cast drops the added 0.5. A width of 801
			// gives 400.
			Scene3DCanvas.toNormalizedCoordinates(currentPosition,
							mouseX - offsetX + (int) (viewWidth / 2 + 0.5), 
							mouseY - offsetY + (int) (viewHeight / 2 + 0.5),
							viewWidth, viewHeight);
		}
		// Nothing happens while the pointer sits exactly on the press point, and the last-position
		// fields are then not advanced.
		if(currentPosition[0] == startPosition[0] && currentPosition[1] == startPosition[1]) {
			return;
		}
		// x and y are the normalized position times half of unitScale. dx, dy and dSum are changes
		// since the previous event, and the fields advance before the switch, so even an event
		// that builds nothing moves the baseline.
		double x = currentPosition[0] * OrientationViewer.unitScale / 2.0;
		double y = currentPosition[1] * OrientationViewer.unitScale / 2.0;
		double sum = x + y;
		double dx = x - lastX, dy = y - lastY;
		double dSum = sum - lastSum;
		lastX = x; lastY = y;
		lastSum = sum;
		switch(dragState) {
			case 0:
				return;
			case 1:
				deltaMatrix.setIdentity();
				deltaInverse.setIdentity();
				if(dragMode == 1) {
					// The factor is e raised to the change in x + y since the last event. A change
					// of 0.1 scales by about 1.105, and the inverse scales by its reciprocal.
					double exp = Math.exp(currentPosition[0] + currentPosition[1]);
					double zoom = exp / lastExp;
					this.zoom *= zoom;
					lastExp = exp;
					deltaMatrix.data[0][0] = zoom;
					deltaMatrix.data[1][1] = zoom;
					deltaMatrix.data[2][2] = zoom;

					deltaInverse.data[0][0] = 1.0 / zoom;
					deltaInverse.data[1][1] = 1.0 / zoom;
					deltaInverse.data[2][2] = 1.0 / zoom;
					viewMatrix.rightMultiply(deltaMatrix);
					viewInverse.leftMultiply(deltaInverse);
					// Zoom composes directly and returns, skipping the start-matrix wrapping and
					// the model update at the end.
					return;
				}
				else if(dragMode == 3 || lockMode != 0) {
					deltaMatrix.data[0][3] = dx;
					deltaMatrix.data[1][3] = dy;

					deltaInverse.data[0][3] = -dx;
					deltaInverse.data[1][3] = -dy;
				}
				else if(dragMode == 4) {
					deltaMatrix.data[2][3] = dSum;
					deltaInverse.data[2][3] = -dSum;
				}
				else if(dragMode == 0 && lockMode == 0) {
					currentVector.projectToSphere(currentPosition[0], currentPosition[1]);
					if(constrained) {
						// If the pointer has kept its start height, the y component is dropped and
						// the drag rotates about y only. Otherwise the x component is dropped and
						// it rotates about x.
						int axis = currentPosition[1] == startPosition[1] ? 1 : 0;
						if(startVector.getComponent(axis) != 0.0) {
							startVector.setEntry(axis, 0.0);
							startVector.normalize();
						}
						currentVector.setEntry(axis, 0.0);
						currentVector.normalize();
					}
					double cosine = Vector3.dot(currentVector, startVector);
					// Rounding can push the dot product past ±1, where acos would return NaN, so
					// such events are dropped.
					if(cosine < -1.0 || cosine > 1.0) {
						return;
					}
					double angle = 1.5 * Math.acos(cosine);
					if(angle < 1.0E-10) {
						return;
					}
					axisVector.setCross(startVector, currentVector);
					// startVector advances before the magnitude check, so a degenerate event still
					// moves the reference point.
					startVector.copy(currentVector);
					if(axisVector.magnitude() < 1.0E-10) {
						return;
					}
					if(!Scene.setAxisRotation(deltaMatrix, axisVector, angle)) {
						return;
					}
					deltaInverse.transpose(deltaMatrix);
				}
				else if(dragMode == 17 && lockMode == 0) {
					// rotation about a single coordinate axis
					currentVector.projectToSphere(currentPosition[0], currentPosition[1]);
					int rotationAxis = -1, flattenedComponent = -1;
					// The axis comes from the coordinate that has not moved since the press.
					// Unchanged x rotates about x, unchanged y rotates about z, and a drag that
					// changed both is ignored.
					if(currentPosition[0] == startPosition[0]) {
						rotationAxis = 0;
						flattenedComponent = 0;
					}
					else {
						if(currentPosition[1] != startPosition[1]) {
							return;
						}
						rotationAxis = 2;
						flattenedComponent = 1;
					}
					currentVector.setEntry(flattenedComponent, 0.0);
					if(!currentVector.normalize()) {
						return;
					}
					if(startVector.getComponent(flattenedComponent) != 0.0) {
						startVector.setEntry(flattenedComponent, 0.0);
						if(!startVector.normalize()) {
							startVector.copy(currentVector);
							return;
						}
					}
					double cosine = Vector3.dot(currentVector, startVector);
					if(cosine < -1.0 || cosine > 1.0) {
						return;
					}
					double angle = 1.5 * Math.acos(cosine);
					if(angle < 1.0E-10) {
						startVector.copy(currentVector);
						return;
					}
					axisVector.setCross(startVector, currentVector);
					// Only the sign of the cross product is kept, and the axis becomes the unit
					// vector ± along rotationAxis.
					if(axisVector.getComponent(flattenedComponent) < 0.0) {
						axisVector.setEntry(rotationAxis, -1.0);
					}
					else {
						axisVector.setEntry(rotationAxis, 1.0);
					}
					axisVector.setEntry((rotationAxis + 1) % 3, 0.0);
					axisVector.setEntry((rotationAxis + 2) % 3, 0.0);
					startVector.copy(currentVector);
					if(!Scene.setAxisRotation(deltaMatrix, axisVector, angle)) {
						return;
					}
					deltaInverse.transpose(deltaMatrix);
				}
				else {
					return;
				}

				// With applicationFlag or free mode 17, the increment is applied in the current
				// frame. Otherwise it is wrapped between startMatrix and startInverse, and the
				// inverse takes the mirrored steps in reverse order.
				if(viewer.applicationFlag || dragMode == 17 && lockMode == 0) {
					viewMatrix.rightMultiply(deltaMatrix);
					viewInverse.leftMultiply(deltaInverse);
				}
				else {
					viewMatrix.leftMultiply(startMatrix);
					viewInverse.rightMultiply(startInverse);
					if(centered && dragMode == 0 && lockMode == 0) {
						viewMatrix.leftMultiply(deltaMatrix, 3);
						viewInverse.rightMultiply(deltaInverse, 3);
					}
					else {
						viewMatrix.leftMultiply(deltaMatrix);
						viewInverse.rightMultiply(deltaInverse);
					}
					viewMatrix.leftMultiply(startInverse);
					viewInverse.rightMultiply(startMatrix);
				}
				break;
			case 2:
				// Steps are half the normalized change. A normalized x move of 0.2 gives stepX
				// 0.1, which spaceType 2 turns into an angle of -0.1π.
				stepX = dx / OrientationViewer.unitScale;
				stepY = dy / OrientationViewer.unitScale;
				double stepSum = dSum / OrientationViewer.unitScale;
				// The last row and column are the homogeneous ones. Zoom scales every diagonal
				// entry except that one, and translations go in column lastIndex.
				int lastIndex = rotationMatrix.getSize() - 1;
				rotationMatrix.setIdentity();
				rotationInverse.setIdentity();
				int spaceType = viewer.getSpaceType();
				if(dragMode == 1) {
					double exp = Math.exp(currentPosition[0] + currentPosition[1]);
					double zoom = exp / lastExp;
					for(int dimension = 0; dimension < lastIndex; dimension++) {
						rotationMatrix.data[dimension][dimension] = zoom;
						rotationInverse.data[dimension][dimension] = 1.0 / zoom;
					}
					this.zoom *= zoom;
					lastExp = exp;
				}
				else if(dragMode == 3) {
					if(spaceType == 0) {
						rotationMatrix.data[0][lastIndex] = stepX;
						rotationInverse.data[0][lastIndex] = -stepX;
					}
					else if(spaceType == 1
							|| spaceType == 3
							|| spaceType == 6
							|| spaceType == 9) {
						rotationMatrix.data[0][lastIndex] = stepX;
						rotationMatrix.data[1][lastIndex] = stepY;

						
						rotationInverse.data[0][lastIndex] = -stepX;
						rotationInverse.data[1][lastIndex] = -stepY;
					}
					else if(spaceType == 2) {
						// The angle is -π·stepX, so stepX = 0.5 is a quarter turn the negative way.
						rotatePlane(rotationMatrix, 0, lastIndex - 1,  stepX * -Math.PI);
						rotationInverse.transpose(rotationMatrix);
					}
					else if(spaceType == 4
							|| spaceType == 7
							|| spaceType == 10) {
						double angleX = stepX * -Math.PI;
						double angleY = stepY * -Math.PI;
						Matrix firstRotation = new Matrix(lastIndex + 1);
						rotatePlane(firstRotation, 0, lastIndex - 1, angleX);
						rotatePlane(rotationMatrix, 1, lastIndex - 1, angleY);
						rotationMatrix.rightMultiply(firstRotation);
						rotationInverse.transpose(rotationMatrix);
					}
					else if(spaceType == 5
							|| spaceType == 8
							|| spaceType == 11) {
						Matrix firstRotation = new Matrix(lastIndex + 1);
						rotatePlaneFast(firstRotation, 0, lastIndex - 1, stepX);
						rotatePlaneFast(rotationMatrix, 1, lastIndex - 1, stepY);
						rotationMatrix.rightMultiply(firstRotation);
						rotationInverse.setInverse(rotationMatrix);
					}
				}
				else if(dragMode == 4) {
					if(spaceType == 1
							|| spaceType == 2
							|| spaceType == 4
							|| spaceType == 5) {
						rotatePlane(rotationMatrix, 0, 1,  stepSum * -Math.PI);
						rotationInverse.transpose(rotationMatrix);
					}
					else if(spaceType == 3) {
						rotationMatrix.data[2][lastIndex] = stepSum;
						rotationInverse.data[2][lastIndex] = -stepSum;
					}
					else if(spaceType == 6
							|| spaceType == 9) {
						rotationMatrix.data[2][lastIndex] = stepX;
						rotationInverse.data[2][lastIndex] = -stepX;
						rotationMatrix.data[3][lastIndex] = stepY;
						rotationInverse.data[3][lastIndex] = -stepY;
					}
					else if(spaceType == 7) {
						rotatePlane(rotationMatrix, 2, lastIndex - 1, stepSum * -Math.PI);
						rotationInverse.transpose(rotationMatrix);
					}
					else if(spaceType == 10) {
						double angleX = stepX * -Math.PI;
						double angleY = stepY * -Math.PI;
						Matrix firstRotation = new Matrix(lastIndex + 1);
						rotatePlane(firstRotation, 2, lastIndex - 1, angleX);
						rotatePlane(rotationMatrix, 3, lastIndex - 1, angleY);
						rotationMatrix.rightMultiply(firstRotation);
						rotationInverse.transpose(rotationMatrix);
					}
					else if(spaceType == 8) {
						rotatePlaneFast(rotationMatrix, 2, lastIndex - 1, stepSum);
						rotationInverse.setInverse(rotationMatrix);
					}
					else if(spaceType == 11) {
						Matrix firstRotation = new Matrix(lastIndex + 1);
						rotatePlaneFast(firstRotation, 2, lastIndex - 1, stepX);
						rotatePlaneFast(rotationMatrix, 3, lastIndex - 1, stepY);
						rotationMatrix.rightMultiply(firstRotation);
						rotationInverse.setInverse(rotationMatrix);
					}
				}
				else if(dragMode == 0) {
					if(spaceType == 0) {
						return;
					}
					currentVector.projectToSphere(currentPosition[0], currentPosition[1]);
					if(constrained) {
						int axis = currentPosition[1] == startPosition[1] ? 1 : 0;
						if(startVector.getComponent(axis) != 0.0) {
							startVector.setEntry(axis, 0.0);
							startVector.normalize();
						}
						currentVector.setEntry(axis, 0.0);
						currentVector.normalize();
					}
					double cosine = Vector3.dot(currentVector, startVector);
					if(cosine < -1.0 || cosine > 1.0) {
						return;
					}
					double angle = 1.5 * Math.acos(cosine);
					if(angle < 1.0E-10) {
						return;
					}

					if(spaceType == 1
							|| spaceType == 5
							|| spaceType == 2) {
						// Types 1, 2 and 5 rotate only in the first two coordinates. The sign
						// depends on whether the sphere point moved toward smaller x.
						if(currentVector.getComponent(0) < startVector.getComponent(0)) {
							angle = -angle;
						}
						rotatePlane(rotationMatrix, 0, 1, angle);
					}
					else {
						axisVector.setCross(startVector, currentVector);
						if(axisVector.magnitude() < 1.0E-10) {
							return;
						}

						if(!Scene.setAxisRotation(rotationMatrix, axisVector, angle)) {
							return;
						}
					}
					// Unlike state 1, startVector advances here only after a rotation has been
					// built.
					startVector.copy(currentVector);
					rotationInverse.transpose(rotationMatrix);
				}
				break;
		}
		// This is reached after a state-1 break as well as after state 2, so the current
		// rotationMatrix is composed into modelMatrix on those events too.
		modelMatrix.rightMultiply(rotationMatrix);
		modelInverse.leftMultiply(rotationInverse);
	}

	/**
	 * Records the press point and seeds lastExp, lastX, lastY and lastSum with the formulas
	 * updateDrag uses, so the first update's deltas are measured from the press.
	 */
	public final void beginDrag(int mouseX, int mouseY) {
		if(!centered) {
			Scene3DCanvas.toNormalizedCoordinates(startPosition, mouseX, mouseY, viewWidth, viewHeight);
		}
		else {
			Scene3DCanvas.toNormalizedCoordinates(startPosition, 
										mouseX - offsetX + (int) (viewWidth / 2 + 0.5), 
										mouseY - offsetY + (int) (viewHeight / 2 + 0.5),
										viewWidth, viewHeight);
		}

		lastExp = Math.exp(startPosition[0] + startPosition[1]);
		lastX = startPosition[0] * OrientationViewer.unitScale / 2.0;
		lastY = startPosition[1] * OrientationViewer.unitScale / 2.0;
		lastSum = lastX + lastY;
		startVector.projectToSphere(startPosition[0], startPosition[1]);
	}

	/**
	 * Applies the latest deltaMatrix (state 1) or rotationMatrix (state 2) once more without
	 * recomputing it. It uses the composition rules of updateDrag's non-zoom path, and other
	 * states do nothing.
	 */
	public final void applyRotation() {
		switch(dragState) {
			case 1:
				if(viewer.applicationFlag || dragMode == 17 && lockMode == 0) {
					viewMatrix.rightMultiply(deltaMatrix);
					viewInverse.leftMultiply(deltaInverse);
				}
				else {
					viewMatrix.leftMultiply(startMatrix);
					viewInverse.rightMultiply(startInverse);
					if(centered && dragMode == 0 && lockMode == 0) {
						viewMatrix.leftMultiply(deltaMatrix, 3);
						viewInverse.rightMultiply(deltaInverse, 3);
					}
					else {
						viewMatrix.leftMultiply(deltaMatrix);
						viewInverse.rightMultiply(deltaInverse);
					}
					viewMatrix.leftMultiply(startInverse);
					viewInverse.rightMultiply(startMatrix);
				}
				break;
			case 2:
				modelMatrix.rightMultiply(rotationMatrix);
				modelInverse.leftMultiply(rotationInverse);
				break;
		}
	}
}
