/*
 * Shows a scene graph of geometries in an AWT canvas through a selectable camera, and turns mouse
 * and key input into camera moves, picking, vertex editing and selection. Display options are bits
 * in the long flags field, and setFlag mirrors them into defaultFlags. Setters such as setShowAxes
 * add or remove helper geometries and register them in namedObjects, so getUserNodes can leave
 * them out. Painting goes through update or paint, which call validateSize to size the view, back
 * image, depth buffer and pixel image before paintScene draws; with anti-aliasing, filterAntiAlias
 * averages a double-size back image down. A non-zero transformMode routes drags to a secondary
 * ModelCamera whose matrices syncLocalTransforms copies to the selected node and helpers, and a
 * thread started by startAnimation runs run until animationThread is cleared.
 */
import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Scene3DCanvas extends Canvas
		implements ChartComponent, Runnable, KeyListener, MouseListener, MouseMotionListener, ActionListener, Serializable {

	/**
	 * When non-null, paintScene draws this text in red near the top left on every frame, together
	 * with a second fixed line.
	 */
	public static String registrationMessage = null;
	public String defaultBackgroundImagePath = "images/JavaViewLogo.gif";
	public String backgroundImagePath;
	public String defaultFrameImagePath = "images/jvFrameDefault_sgl.gif";
	public String frameImagePath;
	/**
	 * Toggled by setObjectMode; while true a mouse press ray-tests nodes and switches between
	 * transform modes 1 and 0 depending on whether a node was hit.
	 */
	public boolean objectMode = false;
	public boolean mouseInside = false;
	public boolean dragging = false;
	public String title;
	public int titleWidth;
	public Font titleFont;
	public boolean updateEnabled = true;
	public transient Applet applet;
	public transient Frame hostFrame;
	public transient AppHost host;
	/**
	 * Mode 1 makes the lights visible as helper geometries in the scene; setLightingMode removes
	 * them again for other modes.
	 */
	public int lightingMode = 0;
	/**
	 * Lights keyed by their name; addLight rejects a light whose name is already a key, so names
	 * are unique here.
	 */
	public Hashtable lights;
	public Curve selectedLight;
	public transient OverlayCanvas lightInspector = null;
	public Hashtable projections;
	public OrientationViewer projection;
	public transient OverlayCanvas projectionInspector = null;
	public transient OverlayCanvas displayInspector = null;
	public Scene sceneGraph;
	public SurfaceRenderer selectedNode;
	public String frameTitle;
	public DataSeries selectedObject;
	public boolean viewFitted;
	/**
	 * Helper geometries (frame, bounding box, grid, axes, camera markers, lights) keyed by fixed
	 * names; getUserNodes and the listener calls treat any geometry found here as a helper, not as
	 * user data.
	 */
	public Hashtable namedObjects;
	public Mesh frameMesh;
	/**
	 * Labels for the axis end points of the frame mesh; updateFrameMesh indexes it by axis, so it
	 * covers up to seven dimensions.
	 */
	public String[] axisLabels = {"X", "Y", "Z", "T", "U", "V", "W"};
	/**
	 * Tool in force for mouse handling; activeTool is what keyReleased restores after a key-held
	 * tool, and defaultTool is what reset restores.
	 */
	public int toolMode = 0;
	public int activeTool = 0;
	public int defaultTool = 0;
	public boolean applicationFlag;
	public ModelCamera secondaryView;
	/**
	 * 0 moves the main camera, 1 moves the selected object through secondaryView, 2 also carries
	 * projective matrices; setTransformMode creates or drops secondaryView to match.
	 */
	public int transformMode;
	/**
	 * Derived from spaceType by setSpaceType and used to size the frame mesh.
	 */
	public int spaceDimension;
	public int spaceType = 3;
	public int projectionType = 0;
	public transient Vector cameraListeners;
	public transient Vector geometryListeners;
	public transient Vector drawListeners;
	public transient DrawListener drawListener;
	/**
	 * Index of the picked or hovered vertex of the selected node; -1 means none.
	 */
	public int pickedVertex;
	/**
	 * Screen x, y and depth of the picked vertex; mouseDragged passes the depth to screenToRay so
	 * the vertex keeps it while dragged.
	 */
	public IntArray pickedScreenPoint = new IntArray(3);
	/**
	 * Press x, y followed by the current x, y, in view pixels; the rectangle tools read it and
	 * zero it when done.
	 */
	public IntArray dragRect = new IntArray(4);
	public Point mousePoint;
	/**
	 * Current drag position in the normalized coordinates of toNormalizedCoordinates.
	 */
	public double[] dragCoords;
	public int backgroundImageFit;
	public transient Image backgroundImage;
	public int frameImageFit;
	public transient Image frameImage;
	public transient Image backImage;
	/**
	 * One row per canvas row plus a last row prefilled with the clear value that clearDepthBuffer
	 * copies.
	 */
	public transient int[][] depthBuffer;
	/**
	 * Component height and width in view pixels; -1 until validateSize first sees a non-zero size.
	 */
	public int viewHeight;
	public int viewWidth;
	public static Dimension defaultSize = new Dimension(300, 300);
	public TickAxis heightSlider;
	public TickAxis widthSlider;
	/**
	 * View size times pixelScale, the size of the back image and depth buffer.
	 */
	public int canvasHeight;
	public int canvasWidth;
	/**
	 * Last view size pushed into the cameras by syncViewportSize; used to skip repeated pushes and
	 * to test that presses lie inside the view.
	 */
	public int syncedHeight;
	public int syncedWidth;
	/**
	 * Current option bits; defaultFlags receives the same changes through setFlag and is what
	 * resetView reapplies.
	 */
	public long flags;
	public long defaultFlags;
	public int projectionIndex;
	/**
	 * Factor applied to the combined matrix and to node output while print bit 8 is set.
	 */
	public static float printScale = 1000.0F;
	public ColorUtil foregroundColor;
	public ColorUtil backgroundColor;
	public Color foreColor;
	public Color backColor;
	public boolean dragSelectedVertices;
	/**
	 * Last explicit depth buffer state; antiAliasEnabled likewise remembers anti-aliasing so
	 * mouseReleased can restore it after a fast drag.
	 */
	public boolean depthEnabled;
	public boolean needsDepth;
	public boolean antiAliasEnabled;
	public boolean hasTransparency;
	/**
	 * True when updateDepthState turned the depth buffer on itself, so it may turn it off again
	 * once no node needs it.
	 */
	public boolean depthAutoEnabled;
	public boolean fastInteraction;
	/**
	 * Volatile because run polls it from the animation thread; setting it to null ends the loop at
	 * the next check.
	 */
	public transient volatile Thread animationThread;
	/**
	 * True while a paint is in progress; run skips its camera step then and tool 6 drops drag
	 * events.
	 */
	public boolean painting;
	/**
	 * 2 locks y to the press point, 1 locks x, decided by the first constrained drag event.
	 */
	public int dragAxis;
	public boolean dragStarted;
	public int releaseX;
	public int releaseY;
	public int pressX;
	public int pressY;
	/**
	 * Set after a drag moved a camera; mouseMoved reads it to restart the spin after release, most
	 * other handlers clear it.
	 */
	public boolean moveDirty;
	public TickAxis delaySlider;
	public boolean timing;
	public long timingInterval;
	public int frameCount;
	public transient PopupMenu popupMenu;
	/**
	 * Popup items matched by identity in actionPerformed.
	 */
	public transient MenuItem[] menuItems;
	/**
	 * Key codes used to drop key-repeat events; -1 means no key recorded.
	 */
	public int lastKeyPressed;
	public int lastKeyReleased;
	public String copyrightText;
	public int copyrightWidth;
	public Font copyrightFont;
	public Font infoFont;
	public transient IntArray pixelArray;
	public transient MemoryImageSource pixelSource;
	public transient Image pixelImage;
	/**
	 * 1 normally, 2 with anti-aliasing; canvas pixels per view pixel.
	 */
	public int pixelScale;
	public transient Graphics backGraphics;
	public Vector3 scaleVector;
	public Color boundsColor;
	public double boxLineWidth;
	public Vector3 viewVector;
	public int defaultDepth;
	public int depth;
	public AxisScale[] lowerBounds;
	public AxisScale[] upperBounds;
	public Mesh cameraBox;
	public Mesh cameraInterestBox;
	public Vector3 tmpVector;
	public CubeView axesFrame;
	/**
	 * Used in multi-view mode, where addGeometry and removeGeometry visit indices 0 to 3.
	 */
	public transient Scene3DCanvas[] peers;
	public Object pickedObject;
	/**
	 * Set on each press so mouseDragged drops the first drag event.
	 */
	public boolean firstDrag;
	/**
	 * Steering vector of the flight tool 18, reset on press and changed by drags.
	 */
	public Vector3 flightDirection;
	public boolean pickHighlight;
	public boolean markersPreset;
	public boolean showMarkers;
	/**
	 * boxWasShown records whether the bounding box was visible when showTemporaryBox started;
	 * tempBoxShown is whether that temporary display is in force.
	 */
	public boolean boxWasShown;
	public boolean tempBoxShown;
	/**
	 * Vertex indices gathered for a new polygon; non-null only between pressing and releasing key
	 * E.
	 */
	public IntArray polygonVertices;
	/**
	 * Step of the flight per animation tick; keys Y and Shift+Y change it.
	 */
	public double flightSpeed;

	/**
	 * Maps a point to integer screen coordinates using the projection matrix.
	 */
	private final int[] projectToScreen(Vector3 point) {
		// A 2D or 3D point is padded to homogeneous form with w = 1 so the 4x4 combined matrix
		// applies; for example (1, 2) becomes (1, 2, 0, 1).
		Vector3 vertex = Vector3.copyOf(point);
		int size = vertex.size();
		if (size != 4) {
			vertex.setSize(4);
			for (int i = size; i < 4; i++) {
				vertex.setEntry(i, 0.0);
			}
			vertex.setEntry(3, 1.0);
		}
		vertex.leftMultMatrix(projection.combined);
		// A perspective matrix leaves w other than 1, so all four entries are divided by it,
		// ending with w itself at 1.
		if (vertex.data[3] != 1.0) {
			int i = 0;
			do {
				vertex.data[i] /= vertex.data[3];
			} while (++i < 4);
		}
		// The casts truncate toward zero, giving pixel x, y and an integer depth.
		return new int[]{(int) vertex.getComponent(0), (int) vertex.getComponent(1), (int) vertex.getComponent(2)};
	}

	public final void addDefaultLights() {
		// Replaces any existing lights by three coloured ones placed around the origin and aimed
		// at it; once removeLights has emptied the table the selection is null, so addLight
		// selects the red light.
		removeLights();
		Curve red = new Curve(this, 1);
		red.setName(StringTable.getString(24258));
		red.setColor(Color.red);
		red.setPosition(2.0, -1.0, 2.0);
		red.setTarget(0.0, 0.0, 0.0);
		addLight(red);
		Curve green = new Curve(this, 1);
		green.setName(StringTable.getString(24259));
		green.setColor(Color.green);
		green.setPosition(-2.0, -2.0, 2.0);
		green.setTarget(0.0, 0.0, 0.0);
		addLight(green);
		Curve blue = new Curve(this, 1);
		blue.setName(StringTable.getString(24260));
		blue.setColor(Color.blue);
		blue.setPosition(-1.0, 2.0, 2.0);
		blue.setTarget(0.0, 0.0, 0.0);
		addLight(blue);
		// Only the last light is switched on here and then updated with itself as event.
		blue.setLit(true);
		blue.update(blue);
	}

	public final void removeLights() {
		// getLights hands back a separate array, so removeLight can change the table while this
		// loop walks it.
		Curve[] list = getLights();
		if (list != null && list.length != 0) {
			for (int i = 0; i < list.length; i++) {
				removeLight(list[i]);
			}
			return;
		}
	}

	private final void syncViewportSize() {
		// Negative sizes, present before the first validateSize, are ignored; a zero size is
		// recorded but not pushed into the cameras.
		if (viewWidth >= 0 && viewHeight >= 0) {
			// Returns early when the size is unchanged, so repeated calls from validateSize cost
			// nothing.
			if (syncedWidth == viewWidth && syncedHeight == viewHeight) {
				return;
			}
			syncedWidth = viewWidth;
			syncedHeight = viewHeight;
			if (syncedWidth > 0 && syncedHeight > 0) {
				projection.screenWidth = syncedWidth;
				projection.screenHeight = syncedHeight;
			}
			// In transform modes the secondary view needs the same screen size to map drags.
			if (getTransformMode() != 0) {
				if (syncedWidth > 0 && syncedHeight > 0) {
					secondaryView.viewWidth = syncedWidth;
					secondaryView.viewHeight = syncedHeight;
				}
			}
			return;
		}
	}

	public final void initProjection() {
		// Called before the first camera exists in some paths, so a missing camera is skipped.
		if (projection == null) {
			return;
		}
		projection.resetDefaults();
	}

	public final void mousePressed(MouseEvent event) {
		// Starts an interaction; first the hover highlight (vertex flag 11) that mouseMoved set is
		// cleared so no tool sees it.
		if (selectedNode != null && (isVertexPicking() || pickHighlight) && pickedVertex > -1
				&& selectedNode.hasVertexFlag(pickedVertex, 11)) {
			selectedNode.clearVertexFlag(pickedVertex, 11);
			repaint();
		}
		pickedObject = null;
		if (event.isPopupTrigger()) {
			showPopupMenu(event);
			return;
		}
		// switch to the fast rendering during interaction
		if (fastInteraction && (isDepthBuffer() || isAntiAliasing())) {
			// Anti-aliasing is switched off for the drag while antiAliasEnabled is set back to
			// true, so mouseReleased sees the mismatch and turns it on again.
			boolean antiAlias = isAntiAliasing();
			if (antiAlias) {
				setAntiAliasing(false);
				antiAliasEnabled = antiAlias;
			}
		}
		firstDrag = true;
		dragStarted = false;
		pickedVertex = -1;
		moveDirty = false;
		// A press makes this display the host's current one.
		if (host != null && host.getCurrentDisplay() != this) {
			host.setCurrentDisplay(this);
		}
		int x = event.getX();
		int y = event.getY();
		// Only a press inside the synced viewport while the pointer is inside starts anything;
		// other presses end here after the popup check and the resets above.
		if (mouseInside && syncedWidth != 0 && syncedHeight != 0 && x >= 0 && y >= 0 && syncedWidth > x
				&& syncedHeight > y) {
			mousePoint.x = x;
			mousePoint.y = y;
			dragging = true;
			pressX = x;
			pressY = y;
			dragRect.data[0] = x;
			dragRect.data[1] = y;
			dragRect.data[2] = x;
			dragRect.data[3] = y;
			// A press stops a running spin by clearing the thread field; the flight tool 18 keeps
			// its thread because run flies the camera.
			if (animationThread != null && toolMode != 18) {
				animationThread = null;
			}
			// Ctrl, object mode or the zoom tool 2 ray-test every active node against the press
			// point.
			if (event.isControlDown() || objectMode || toolMode == 2) {
				SurfaceRenderer[] nodes = getNodes();
				if (nodes == null || nodes.length == 0) {
					return;
				}
				// One distance slot per node, Double.MAX_VALUE meaning no hit.
				Vector3 distances = new Vector3(nodes.length);
				distances.fill(Double.MAX_VALUE);
				for (int i = 0; i < nodes.length; i++) {
					if (nodes[i].isActive()) {
						// The ray starts at the same depth used by pickObject and fireCameraEvent
						// (unitScale times depthScale). It is then changed into the node's local
						// frame.
						Vector3[] ray = screenToRay(x, y,
								(int) (OrientationViewer.unitScale * OrientationViewer.depthScale));
						toLocalCoordinates(nodes[i], ray[0], ray[1]);
						ray[0].setSize(3);
						ray[1].setSize(3);
						ray[1].normalize();
						Object hit = nodes[i].getGeometry().intersect(ray[0], ray[1]);
						if (hit != null) {
							// With every hit stored as 0.0, a hit sets pickedObject only while no
							// earlier hit exists, so the first node hit in scene graph order wins.
							double distance = 0.0;
							double minDistance = Double.MAX_VALUE;
							for (int k = 0; k < distances.data.length; k++) {
								if (distances.data[k] < minDistance) {
									minDistance = distances.data[k];
								}
							}
							if (distance < minDistance) {
								pickedObject = hit;
							}
							distances.setEntry(i, distance);
						}
					}
				}
				// The zoom tool only needs pickedObject, which mouseReleased reads when the zoom
				// rectangle is a click.
				if (toolMode == 2) {
					return;
				}
				// Finds the first node with the smallest distance; with no hit all slots stay
				// MAX_VALUE and nearest stays 0, which the tests below reject.
				int nearest = 0;
				double minDistance = Double.MAX_VALUE;
				for (int k = 0; k < distances.data.length; k++) {
					if (distances.data[k] < minDistance) {
						minDistance = distances.data[k];
						nearest = k;
					}
				}
				// Outside object mode a hit only changes the selection; in object mode a hit
				// switches to transform mode 1 and selects, and a miss drops back to camera mode.
				if (!objectMode) {
					if (distances.getComponent(nearest) != Double.MAX_VALUE && selectGeometry(nodes[nearest].getGeometry())) {
						update(this);
					}
				} else if (distances.getComponent(nearest) != Double.MAX_VALUE) {
					if (getTransformMode() != 1) {
						setTransformMode(1);
					}
					if (selectGeometry(nodes[nearest].getGeometry())) {
						update(this);
					}
				} else if (getTransformMode() != 0) {
					setTransformMode(0);
					update(this);
				}
			}
			// Both cameras start the drag at the press point so the deltas of later mouseDragged
			// calls are measured from it.
			projection.beginDrag(x, y);
			if (getTransformMode() != 0) {
				// In tool 0 the secondary view pivots on the selected node's screen centre in
				// object mode, else on the viewport centre; a 300 by 200 view gives (150, 100).
				if (toolMode == 0) {
					if (objectMode && selectedNode != null) {
						secondaryView.offsetX = selectedNode.screenCenter.data[0];
						secondaryView.offsetY = selectedNode.screenCenter.data[1];
					} else {
						secondaryView.offsetX = (int) (syncedWidth / 2 + 0.5);
						secondaryView.offsetY = (int) (syncedHeight / 2 + 0.5);
					}
				}
				secondaryView.beginDrag(x, y);
			}
			// Type 101 makes camera listeners take the current camera, see fireCameraEvent.
			fireCameraEvent(101);
			// Tools 13 and 16 skip this dispatch and go on to add a vertex at the press point.
			if (toolMode != 13 && toolMode != 16) {
				// The flight tool starts with no steering; mouseDragged and run build the
				// direction.
				if (toolMode == 18) {
					flightDirection.fill(0.0);
					if (projection == null) {
						return;
					}
				} else if (toolMode == 6) {
					// Tool 6 gives the object under the cursor to the single drawListener when
					// set, else to each registered listener, and does nothing without listeners.
					if (drawListeners == null || drawListeners.size() == 0) {
						return;
					}
					Object picked = pickObject(x, y);
					if (drawListener != null) {
						drawListener.pickInitial(picked);
						return;
					}
					if (drawListeners != null) {
						Enumeration listeners = drawListeners.elements();
						while (listeners.hasMoreElements()) {
							((DrawListener) listeners.nextElement()).pickInitial(picked);
						}
						return;
					}
				} else if (toolMode == 8) {
					// Tool 8 works like tool 6 but reports through markInitial.
					if (drawListeners == null || drawListeners.size() == 0) {
						return;
					}
					Object picked = pickObject(x, y);
					if (drawListener != null) {
						drawListener.markInitial(picked);
						return;
					}
					if (drawListeners != null) {
						Enumeration listeners = drawListeners.elements();
						while (listeners.hasMoreElements()) {
							((DrawListener) listeners.nextElement()).markInitial(picked);
						}
						return;
					}
				} else {
					// Tools 10 and 11 toggle element flag 1 on the element the pick hit; the
					// element index is the hitIndex when the pick returned selectedObject itself,
					// otherwise -1 ends the press.
					if (toolMode == 10 || toolMode == 11) {
						if (selectedNode == null) {
							return;
						}
						// The element under the mouse, if the pick hit one of the selected geometry.
						int element = pickObject(x, y) == selectedObject ? ((Intersection) selectedObject).hitIndex : -1;
						if (element == -1) {
							return;
						}
						IntArray indices = selectedObject.getElement(element);
						if (indices == null) {
							return;
						}
						if (indices.testFlag(1)) {
							indices.disableFlag(1);
						} else {
							indices.enableFlag(1);
						}
						selectedObject.update(selectedObject);
						moveDirty = false;
						repaint();
						return;
					}
					// Tool 5 grabs the vertex within the pick rectangle and records its screen
					// coordinates so mouseDragged can keep its depth.
					if (toolMode == 5) {
						if (selectedNode == null) {
							return;
						}
						pickedVertex = selectedNode.pickVertex(pickRectangle(x, y), 10);
						if (pickedVertex == -1) {
							return;
						}
						pickedScreenPoint.copyFrom(selectedNode.screenCoords[pickedVertex]);
						Vector3 vertex = selectedNode.getVertex(pickedVertex);
						if (drawListener != null) {
							drawListener.vertexPicked(selectedObject, pickedVertex, vertex);
						} else if (drawListeners != null) {
							Enumeration listeners = drawListeners.elements();
							while (listeners.hasMoreElements()) {
								((DrawListener) listeners.nextElement()).vertexPicked(selectedObject, pickedVertex, vertex);
							}
						}
						repaint();
						return;
					}
				}
				return;
			}
			// add vertices to the selected geometry
			if (selectedNode == null) {
				return;
			}
			// Tools 13 and 16 reuse a vertex under the cursor; otherwise a new one is placed where
			// the press ray meets depth 0, moved onto z = 0 for two-dimensional geometry.
			pickedVertex = selectedNode.pickVertex(pickRectangle(x, y), 1);
			if (pickedVertex == -1) {
				Vector3[] ray = screenToRay(x, y, 0);
				toLocalCoordinates(selectedNode, ray[0], ray[1]);
				if (selectedNode.getDimension() == 2) {
					projectToPlane(ray[0], ray[1]);
				}
				pickedVertex = selectedNode.addVertex(ray[0]);
				if (toolMode == 16) {
					// Tool 16 marks each vertex it adds with vertex flag 1, the flag the marking
					// tools set.
					selectedNode.setVertexFlag(pickedVertex, 1);
				}
			} else {
				pickedScreenPoint.copyFrom(selectedNode.screenCoords[pickedVertex]);
			}
			// During polygon input a reused vertex is collected as well as a new one.
			if (polygonVertices != null) {
				// polygonVertices is non-null only after key E starts polygon input. Key-release E
				// turns the collected indices into a polygon.
				polygonVertices.addValue(pickedVertex);
			}
			if (selectedObject != null) {
				selectedObject.update(selectedObject);
			}
			if (isShowAxes()) {
				updateAxesFrame();
			}
			repaint();
			return;
		}
	}

	public final boolean hasMoved(int x, int y) {
		// Before the viewport is synced this reports no movement, so drags and moves are ignored
		// until the first size is known.
		if (syncedWidth != 0 && syncedHeight != 0) {
			if (mousePoint.x == x && mousePoint.y == y) {
				return false;
			}
			return true;
		}
		return false;
	}

	public final void rotateCamera(Vector3 axis, double angle) {
		// setAxisRotation fails for an axis it cannot use, and then the camera is left unchanged. The
		// rotation is applied to the camera, or in transform modes to the object.
		// setAxisRotation writes only the upper 3x3 block, so the scratch matrix starts as identity.
		projection.tempMatrix.setIdentity();
		if (!Scene.setAxisRotation(projection.tempMatrix, axis, angle)) {
			return;
		}
		if (getTransformMode() == 0) {
			// The turn is right-multiplied onto the stored rotation and the inverse recomputed, so
			// both matrices stay consistent.
			projection.rotation.rightMultiply(projection.tempMatrix);
			projection.rotationInv.setInverse(projection.rotation);
			return;
		}
		secondaryView.deltaMatrix.rightMultiply(projection.tempMatrix);
		secondaryView.deltaInverse.setInverse(secondaryView.deltaMatrix);
	}

	private final boolean addGeometry(DataSeries geometry, int detail, boolean system) {
		// Wraps the geometry in a new renderer node with the given detail level; system marks
		// helper nodes. A geometry already present returns true without a second node.
		if (geometry == null) {
			return false;
		}
		if (containsGeometry(geometry)) {
			return true;
		}
		geometry.addDisplay(this);
		SurfaceRenderer node = new SurfaceRenderer(geometry.getDimension());
		node.detail = detail;
		node.display = this;
		node.setGeometry(geometry);
		node.system = system;
		sceneGraph.addElement(node);
		if (sceneGraph.count == 0 && system) {
			setSelectedNode(node);
		}
		// When the new node is the only one in the scene graph and is not a helper, it is selected
		// and, unless a fit already happened, the camera is fitted to it once.
		if (sceneGraph.count == 1 && !system) {
			setSelectedNode(node);
			if (!viewFitted && fitToBounds()) {
				viewFitted = true;
				initProjection();
			}
		}
		// Geometry listeners hear of a geometry only when it is not in namedObjects at this
		// moment.
		if (geometryListeners != null && !namedObjects.contains(geometry)) {
			Enumeration listeners = geometryListeners.elements();
			while (listeners.hasMoreElements()) {
				((ShapeListener) listeners.nextElement()).onAdd(geometry);
			}
		}
		// The new node may be transparent or textured, so the depth buffer need is checked again.
		updateDepthState();
		return true;
	}

	public final boolean addGeometry(DataSeries geometry) {
		// In multi-view mode the geometry also goes to each of the four peers other than this
		// display, and each peer updates.
		if (isMultiView()) {
			int i = 0;
			do {
				if (peers[i] != this) {
					peers[i].addGeometry(geometry, 0, false);
					peers[i].update(peers[i]);
				}
			} while (++i < 4);
		}
		// The local add uses detail 0 and counts the geometry as user data.
		return addGeometry(geometry, 0, false);
	}

	private final void applyLocalTransform(DataSeries geometry, boolean local) {
		// Gives a helper's node and geometry the transform of the selected node, or of the
		// secondary view when nothing is selected, so helpers move with a transformed object;
		// local false clears those transforms.
		if (geometry == null) {
			return;
		}
		SurfaceRenderer node = sceneGraph.findByLayer(geometry);
		if (node == null) {
			return;
		}
		if (!local) {
			node.setTransform(null);
			node.setProjectiveTransform(null, null);
			DataSeries nodeGeometry = node.getGeometry();
			if (nodeGeometry == null) {
				return;
			}
			nodeGeometry.setTransform(null);
			nodeGeometry.setProjectiveTransform(null, null);
			return;
		}
		// In mode 2 the projective matrices and projectionType are copied too; other modes clear
		// the projective part.
		Matrix projective = null;
		Matrix projectiveInverse = null;
		Matrix transform;
		if (selectedNode != null) {
			if (getTransformMode() == 2) {
				projective = selectedNode.getProjectiveMatrix();
				projectiveInverse = selectedNode.getProjectiveInverse();
			}
			transform = selectedNode.getTransform();
		} else {
			if (secondaryView == null) {
				return;
			}
			if (getTransformMode() == 2) {
				projective = secondaryView.modelMatrix;
				projectiveInverse = secondaryView.modelInverse;
			}
			transform = secondaryView.viewMatrix;
		}
		node.setTransform(transform);
		if (getTransformMode() == 2) {
			node.setProjectiveTransform(projective, projectiveInverse);
			node.setProjectionType(projectionType);
		} else {
			node.setProjectiveTransform(null, null);
		}
		DataSeries nodeGeometry = node.getGeometry();
		if (nodeGeometry == null) {
			return;
		}
		nodeGeometry.setTransform(transform);
		if (getTransformMode() == 2) {
			nodeGeometry.setProjectiveTransform(projective, projectiveInverse);
			nodeGeometry.setProjectionType(projectionType);
			return;
		}
		nodeGeometry.setProjectiveTransform(null, null);
	}

	public final boolean removeCameraListener(CubeView listener) {
		if (cameraListeners == null) {
			return false;
		}
		return cameraListeners.removeElement(listener);
	}

	public final boolean hasCameraListener(CubeView listener) {
		if (cameraListeners == null) {
			return false;
		}
		return cameraListeners.contains(listener);
	}

	private final void setFrameTitle(String text) {
		// Repeating the same non-null text changes nothing; the title shows a fixed prefix and the
		// version before the text.
		if (text != null && frameTitle != null && frameTitle.equals(text)) {
			return;
		}
		frameTitle = text;
		Frame frame = getViewerFrame();
		// Frames that are not the viewer frame type keep their own title.
		if (frame == null) {
			return;
		}
		if (frameTitle != null) {
			frame.setTitle("JavaView" + " v" + StringTable.getVersion() + ": " + frameTitle);
			return;
		}
		frame.setTitle("JavaView" + " v" + StringTable.getVersion() + ": ");
	}

	public final void setAntiAliasing(boolean enabled) {
		// Anti-aliasing draws at twice the view size (pixelScale 2) for filterAntiAlias to average
		// down; turning it off drops the pixel array.
		setFlag(64L, enabled);
		antiAliasEnabled = enabled;
		if (enabled) {
			pixelScale = 2;
		} else {
			pixelScale = 1;
			pixelArray = null;
			pixelSource = null;
		}
		// The order matters: fonts and canvas size read the new pixelScale, and updatePixelImage
		// needs the back image that updateCanvasSize creates.
		updateFonts();
		updateCanvasSize();
		updatePixelImage();
	}

	public final void setBackgroundImagePath(String path) {
		// The same path, including both null, returns at once.
		if (backgroundImagePath == null && path == null
				|| backgroundImagePath != null && path != null && backgroundImagePath.equals(path)) {
			return;
		}
		if (path == null) {
			backgroundImage = null;
		} else {
			Image image = null;
			// With background images disabled the path is stored and the image left null; when
			// enabled and loading fails, neither changes and the old path stays.
			if (isBackgroundImageEnabled()) {
				image = loadImage(this, path);
				if (image == null) {
					return;
				}
			}
			backgroundImage = image;
		}
		backgroundImagePath = path;
	}

	public final String getBackgroundImagePath() {
		return backgroundImagePath;
	}

	public final void setTitleVisible(boolean show) {
		setFlag(2147483648L, show);
	}

	public final boolean isTitleVisible() {
		return hasFlag(2147483648L);
	}

	public final Matrix getMatrix(int type) {
		// Maps a type code to a camera or secondary-view matrix; codes 0 and 1 both give combined
		// and 16 and 32 both give its inverse, while other codes, or secondary codes without a
		// secondary view, give null.
		switch (type) {
			case 0:
				return projection.combined;
			case 1:
				return projection.combined;
			case 2:
				return projection.projection;
			case 4:
				return projection.modelView;
			case 8:
				if (secondaryView != null) {
					return secondaryView.viewMatrix;
				}
				return null;
			case 16:
				return projection.combinedInv;
			case 32:
				return projection.combinedInv;
			case 64:
				return projection.projectionInv;
			case 128:
				return projection.modelViewInv;
			case 256:
				if (secondaryView != null) {
					return secondaryView.viewInverse;
				}
				return null;
			case 512:
				if (secondaryView != null) {
					return secondaryView.modelMatrix;
				}
				return null;
			case 1024:
				if (secondaryView != null) {
					return secondaryView.modelInverse;
				}
				return null;
			default:
				return null;
		}
	}

	public final void update(Graphics graphics) {
		// Overriding update skips the component's default background clear, which avoids flicker;
		// flag 1 gates all drawing.
		if (graphics == null) {
			return;
		}
		if (!hasFlag(1L)) {
			return;
		}
		painting = true;
		if (validateSize()) {
			// Without double buffering or anti-aliasing the scene draws straight to the screen;
			// otherwise it draws into backGraphics first.
			if (!isDoubleBuffering() && !isAntiAliasing()) {
				paintScene(graphics);
			} else {
				paintScene(backGraphics);
				// Flag 8 is print mode, during which no downsampling happens.
				if (isAntiAliasing() && !hasFlag(8L)) {
					filterAntiAlias(graphics);
				}
				// In offscreen mode the image is built but not copied to the screen.
				if (pixelImage != null && !isOffscreenMode()) {
					graphics.drawImage(pixelImage, 0, 0, null);
				}
				if (isAntiAliasing() && !hasFlag(8L) && hasFlag(4L)) {
					OverlayCanvas.drawFrame(graphics, 2, new Rectangle(0, 0, canvasWidth, canvasHeight));
				}
			}
		}
		painting = false;
	}

	public final boolean update(Object event) {
		// Objects report changes by passing themselves; with updates disabled the call is accepted
		// and ignored.
		if (!updateEnabled) {
			return true;
		}
		// A delay slider change only alters run's sleep, so nothing is redrawn.
		if (event == delaySlider) {
			return true;
		}
		SurfaceRenderer[] nodes = getNodes();
		if (nodes != null && nodes.length > 0) {
			for (int i = 0; i < nodes.length; i++) {
				if (nodes[i].getGeometry() == event) {
					// paintScene holds the same lock, so a node is not updated in the middle of a
					// draw.
					synchronized (sceneGraph) {
						nodes[i].update(event);
						if (selectedNode == nodes[i]) {
							if (selectedObject == null) {
								setFrameTitle(null);
							} else {
								setFrameTitle(selectedObject.getName());
							}
							if (selectedNode.spaceType != spaceType) {
								setSpaceType(selectedNode.spaceType);
							}
							if (selectedNode.projectionType != projectionType) {
								setProjectionType(selectedNode.projectionType);
							}
							// In mode 1 the secondary view takes the node's transform; a node
							// without one drops back to camera mode before the helpers are synced.
							if (getTransformMode() == 1) {
								if (selectedNode.transform != null) {
									secondaryView.setViewMatrix(selectedNode.getTransform());
								} else {
									setTransformMode(0);
								}
								syncLocalTransforms(true);
							}
							if (getTransformMode() == 2) {
								if (selectedNode.projectiveTransform != null) {
									secondaryView.setTransforms(selectedNode.getProjectiveMatrix(),
											selectedNode.getProjectiveInverse());
								} else {
									setTransformMode(0);
								}
								syncLocalTransforms(true);
							}
							// Updates of helpers themselves do not refit the axes and box, which
							// would otherwise react to their own change.
							if (isShowAxes() && !namedObjects.contains(event)) {
								updateAxesFrame();
							}
							if (isShowBoundingBox() && !namedObjects.contains(event)) {
								updateBoundingBox();
							}
						}
						sceneGraph.update(nodes[i]);
						break;
					}
				}
			}
		}
		updateDepthState();
		// Events from this display and its display inspector need nothing beyond the repaint.
		if (event != this && event != displayInspector) {
			if (event == projection) {
				fireCameraEvent(101);
			} else if (event != selectedLight && event != backgroundColor && event != foregroundColor) {
				if (event != heightSlider && event != widthSlider) {
					if (lowerBounds != null) {
						boolean changed = false;
						// A moved lower bound pushes the upper one up to it and the reverse,
						// keeping lower at most upper per axis; setting lower x to 5 while upper x
						// is 3 makes upper x 5.
						for (int i = 0; i < 3; i++) {
							if (event == lowerBounds[i]) {
								changed = true;
								if (lowerBounds[i].getValue() > upperBounds[i].getValue()) {
									upperBounds[i].setValue(lowerBounds[i].getValue());
								}
								break;
							}
							if (event == upperBounds[i]) {
								changed = true;
								if (upperBounds[i].getValue() < lowerBounds[i].getValue()) {
									lowerBounds[i].setValue(upperBounds[i].getValue());
								}
								break;
							}
						}
						if (changed) {
							if (isShowAxes()) {
								updateAxesFrame();
							}
							if (isShowBoundingBox()) {
								updateBoundingBox();
							}
						}
					}
				} else {
					// The size sliders resize the enclosing viewer frame.
					setViewSize(widthSlider.value, heightSlider.value);
				}
			}
		}
		repaint();
		return true;
	}

	/**
	 * Downsamples the supersampled back image into the pixel array of the displayed image.
	 */
	public final void filterAntiAlias(Graphics graphics) {
		if (viewWidth >= 0 && viewHeight >= 0) {
			// Runs only when the pixel array matches the view size and the grabbed back image is
			// canvas sized, twice the view on each side.
			if (pixelArray != null && pixelArray.length() == viewWidth * viewHeight) {
				int[] pixels = Scene.grabPixels(backImage);
				if (pixels != null && pixels.length == canvasWidth * canvasHeight) {
					int[] target = pixelArray.data;
					int index = 0;
					if (false) {
						int row = 0;
						for (int y = 0; y < canvasHeight; y += pixelScale) {
							for (int x = 0; x < canvasWidth; x += pixelScale) {
								int p00 = pixels[row + x];
								int p01 = pixels[row + x + 1];
								int p10 = pixels[row + canvasWidth + x];
								int p11 = pixels[row + canvasWidth + x + 1];
								int red = (p00 >> 16 & 0xff) + (p01 >> 16 & 0xff) + (p10 >> 16 & 0xff) + (p11 >> 16 & 0xff);
								int green = (p00 >> 8 & 0xff) + (p01 >> 8 & 0xff) + (p10 >> 8 & 0xff) + (p11 >> 8 & 0xff);
								int blue = (p00 & 0xff) + (p01 & 0xff) + (p10 & 0xff) + (p11 & 0xff);
								target[index] = -16777216 + ((red >> 2 & 0xff) << 16) + ((green >> 2 & 0xff) << 8) + (blue >> 2);
								index++;
							}
							row += 2 * canvasWidth;
						}
					} else {
						// Each output pixel is a 3 by 3 tent filter on the supersamples: corners
						// weigh 1, edge neighbours 2 and the centre 4, summing to 16, hence the
						// shift by 4; with every channel at 100 the sum is 400 + 800 + 400 = 1600,
						// and 1600 >> 4 = 100.
						int row = 0;
						int stride = 2 * canvasWidth;
						// The loops stop two samples before the right and bottom edges because the
						// filter reads x + 2 and the row two below.
						for (int y = 0; y < canvasHeight - 2; y += pixelScale) {
							for (int x = 0; x < canvasWidth - 2; x += pixelScale) {
								int c0 = pixels[row + x];
								int c1 = pixels[row + x + 2];
								int c2 = pixels[row + stride + x];
								int c3 = pixels[row + stride + x + 2];
								int cornerRed = (c0 >> 16 & 0xff) + (c1 >> 16 & 0xff) + (c2 >> 16 & 0xff) + (c3 >> 16 & 0xff);
								int cornerGreen = (c0 >> 8 & 0xff) + (c1 >> 8 & 0xff) + (c2 >> 8 & 0xff) + (c3 >> 8 & 0xff);
								int cornerBlue = (c0 & 0xff) + (c1 & 0xff) + (c2 & 0xff) + (c3 & 0xff);
								int e0 = pixels[row + x + 1];
								int e1 = pixels[row + canvasWidth + x];
								int e2 = pixels[row + canvasWidth + x + 2];
								int e3 = pixels[row + stride + x + 1];
								int edgeRed = (e0 >> 16 & 0xff) + (e1 >> 16 & 0xff) + (e2 >> 16 & 0xff) + (e3 >> 16 & 0xff);
								int edgeGreen = (e0 >> 8 & 0xff) + (e1 >> 8 & 0xff) + (e2 >> 8 & 0xff) + (e3 >> 8 & 0xff);
								int edgeBlue = (e0 & 0xff) + (e1 & 0xff) + (e2 & 0xff) + (e3 & 0xff);
								int red = cornerRed + (edgeRed << 1);
								int green = cornerGreen + (edgeGreen << 1);
								int blue = cornerBlue + (edgeBlue << 1);
								int center = pixels[row + canvasWidth + x + 1];
								// -16777216 puts full alpha in the top byte of the ARGB pixel.
								target[index] = -16777216 + ((red + ((center >> 16 & 0xff) << 2) >> 4 & 0xff) << 16)
										+ ((green + ((center >> 8 & 0xff) << 2) >> 4 & 0xff) << 8)
										+ (blue + ((center & 0xff) << 2) >> 4);
								index++;
							}
							// The last output of each row copies the rightmost sample of the
							// second row of the pair, so a canvas width 2W gives W - 1 filtered
							// pixels plus this one.
							target[index] = pixels[row + stride - 1];
							index++;
							row += stride;
						}
						// row now points at the last pair of rows, so adding canvasWidth reaches
						// the last supersample row, whose odd samples fill the last output row.
						int lastRow = row + canvasWidth;
						for (int x = 1; x < canvasWidth; x += pixelScale) {
							target[index] = pixels[lastRow + x];
							index++;
						}
					}
					// The animated MemoryImageSource refreshes pixelImage from the array.
					pixelSource.newPixels();
					return;
				}
				return;
			}
			return;
		}
	}

	public final Curve[] getLights() {
		if (lights == null) {
			return null;
		}
		// The array follows the table's hash order, and each light's transform is refreshed on the
		// way.
		Curve[] result = new Curve[lights.size()];
		int i = 0;
		Enumeration elements = lights.elements();
		while (elements.hasMoreElements()) {
			result[i] = (Curve) elements.nextElement();
			result[i].updateTransform();
			i++;
		}
		return result;
	}

	public final boolean isScalingEnabled() {
		return hasFlag(8589934592L);
	}

	public final void copyTo(ChartComponent display) {
		// Copies the user geometries, then the selection if the target holds it, then the display
		// settings through a ChartStyle.
		DataSeries[] geometries = getGeometries();
		if (geometries != null) {
			for (int i = 0; i < geometries.length; i++) {
				display.addGeometry(geometries[i]);
			}
			DataSeries selected = getSelectedGeometry();
			if (selected != null && display.containsGeometry(selected)) {
				display.selectGeometry(selected);
			}
		}
		ChartStyle state = new ChartStyle();
		state.loadFrom(this);
		// The axes frame and the window location of this display are cleared from the copied state, so
		// the target keeps its own.
		state.axesFrame = null;
		state.origin = null;
		state.saveTo(display);
	}

	public final void setShowCamera(boolean show) {
		// Shows the camera as a helper mesh: an open box with an up line and a view line, placed
		// in world space by updateCameraBox.
		if (show == isShowCamera()) {
			return;
		}
		setFlag(34359738368L, show);
		if (show) {
			// The camera box is kept in namedObjects, so it counts as a helper and not as a user geometry.
			if (!namedObjects.containsKey("camera position")) {
				Mesh box = new Mesh();
				box.setType(32);
				box.setDimension(3);
				box.setName(StringTable.getString(15027));
				box.setPointsVisible(true);
				box.setPointThickness(boxLineWidth);
				box.setPointColor(Color.green.darker());
				box.setFilled(false);
				box.setLinesVisible(true);
				box.setLineWidth(boxLineWidth);
				box.setLineColor(boundsColor);
				box.setDimension(3);
				// Eleven vertices: 0 to 3 at depth eye + length, 4 to 7 at the eye depth, 8 at the
				// eye, 9 above it and 10 at eye - length.
				box.setVertexCountFixed(11);
				box.setEdgeStyle(2);
				// Two edges, from the eye to 9 and from the eye to 10.
				box.setActiveEdges(2);
				box.getEdge(0).setPair(8, 9);
				box.getEdge(1).setPair(8, 10);
				box.setFaceSideCount(4);
				// Five quads close the far rectangle and four sides; the rectangle 4 to 7 at the
				// eye stays open.
				box.setActiveFaces(5);
				box.getElement(0).setIndices(0, 1, 2, 3);
				box.getElement(1).setIndices(1, 0, 4, 5);
				box.getElement(2).setIndices(2, 1, 5, 6);
				box.getElement(3).setIndices(3, 2, 6, 7);
				box.getElement(4).setIndices(0, 3, 7, 4);
				cameraBox = box;
				namedObjects.put("camera position", box);
				addGeometry(box, 1, true);
				// The box node cannot be selected by picking.
				sceneGraph.findByLayer(box).selectable = false;
			}
			updateCameraBox();
			syncLocalTransforms(true);
		} else {
			// Removal checks both the name entry and cameraBox, since either may hold the helper.
			if (namedObjects.containsKey("camera position")) {
				removeGeometry((DataSeries) namedObjects.get("camera position"));
				namedObjects.remove("camera position");
			}
			if (cameraBox != null) {
				removeGeometry(cameraBox);
				cameraBox = null;
			}
		}
		update(this);
	}

	public final boolean isShowCamera() {
		return hasFlag(34359738368L);
	}

	public final boolean selectProjection(int index) {
		// An index outside viewNames is rejected. A camera is created the first time an
		// index is selected.
		if (index >= 0 && OrientationViewer.viewNames.length > index) {
			boolean created = false;
			if (getProjection(index) == null) {
				created = true;
				addProjection(OrientationViewer.viewNames[index], new OrientationViewer(this, index));
			}
			projection = getProjection(index);
			// Each camera keeps its own copies of scaling, scale vector, view and screen size and
			// tool mode, so the chosen one takes the display's values.
			projection.setScalingEnabled(isScalingEnabled());
			projection.setScaleVector(viewVector);
			projection.setViewSize(canvasWidth, canvasHeight);
			if (syncedWidth > 0 && syncedHeight > 0) {
				projection.screenWidth = syncedWidth;
				projection.screenHeight = syncedHeight;
			}
			projection.mode = toolMode;
			// In transform modes the secondary view restarts from the new camera's model-view
			// matrices and locks to the index.
			if (getTransformMode() != 0) {
				secondaryView.setStartMatrices(projection.modelView, projection.modelViewInv);
				secondaryView.lockMode = index;
			}
			// Only a freshly created camera is fitted and centred on the scene.
			if (created) {
				fitToBounds();
				centerView();
				initProjection();
			}
			fireCameraEvent(101);
			projectionIndex = index;
			if (axesFrame != null) {
				axesFrame.lockAxis = index;
			}
			return true;
		}
		return false;
	}

	public final OrientationViewer getProjection(int index) {
		// An index out of range returns the current camera; an in-range index not yet created
		// returns null.
		if (index >= 0 && OrientationViewer.viewNames.length > index) {
			return (OrientationViewer) projections.get(OrientationViewer.viewNames[index]);
		}
		return projection;
	}

	public final OrientationViewer getProjection() {
		return projection;
	}

	public final boolean isMultiView() {
		return hasFlag(134217728L);
	}

	public final void setFrameImagePath(String path) {
		if (frameImagePath == null && path == null
				|| frameImagePath != null && path != null && frameImagePath.equals(path)) {
			return;
		}
		if (path == null) {
			frameImage = null;
		} else {
			Image image = null;
			if (isFrameImageEnabled()) {
				image = loadImage(this, path);
				if (image == null) {
					return;
				}
			}
			frameImage = image;
		}
		frameImagePath = path;
	}

	public final String getFrameImagePath() {
		return frameImagePath;
	}

	public final void keyTyped(KeyEvent event) {}

	public final void setShowGrid(boolean show) {
		// The grid is a helper geometry under a fixed name, created once and removed when hidden.
		if (show == isShowGrid()) {
			return;
		}
		if (show) {
			if (!namedObjects.containsKey("xy-grid")) {
				GridWidget grid = new GridWidget(3);
				grid.setName(StringTable.getString(15021));
				addGeometry(grid, 2, true);
				namedObjects.put("xy-grid", grid);
			}
		} else if (namedObjects.containsKey("xy-grid")) {
			removeGeometry((DataSeries) namedObjects.get("xy-grid"));
			namedObjects.remove("xy-grid");
		}
		setFlag(32768L, show);
		update(this);
	}

	public final boolean isShowGrid() {
		return hasFlag(32768L);
	}

	private final void showPopupMenu(MouseEvent event) {
		// A menu is built on each popup because popupMenu is cleared after showing; the old menu
		// is found through the parent of menuItems[0] and taken off the canvas first.
		if (popupMenu == null) {
			// The menu of the previous popup is taken off the canvas before a new one is built.
			if (menuItems != null && menuItems[0].getParent() instanceof PopupMenu) {
				remove((PopupMenu) menuItems[0].getParent());
			}
			popupMenu = new PopupMenu(StringTable.getString(21184));
			// Twenty slots, 0 to 12 filled; the listener loop skips the empty ones.
			menuItems = new MenuItem[20];
			menuItems[0] = new MenuItem(StringTable.getString(21185));
			menuItems[1] = new MenuItem(StringTable.getString(21226));
			menuItems[2] = new MenuItem(StringTable.getString(21186));
			menuItems[3] = new MenuItem(StringTable.getString(21187));
			menuItems[4] = new MenuItem(StringTable.getString(21188));
			menuItems[5] = new MenuItem(StringTable.getString(21189));
			menuItems[6] = new MenuItem(StringTable.getString(21190));
			menuItems[7] = new MenuItem(StringTable.getString(21167));
			menuItems[8] = new MenuItem(StringTable.getString(21191));
			menuItems[9] = new MenuItem(StringTable.getString(21192));
			menuItems[10] = new MenuItem(StringTable.getString(21183));
			menuItems[11] = new MenuItem(StringTable.getString(21103));
			menuItems[12] = new MenuItem(StringTable.getString(21153));
			for (int i = 0; i < menuItems.length; i++) {
				if (menuItems[i] != null) {
					menuItems[i].addActionListener(this);
				}
			}
			popupMenu.add(menuItems[0]);
			popupMenu.add(menuItems[1]);
			popupMenu.add(menuItems[2]);
			popupMenu.add(menuItems[3]);
			popupMenu.add(menuItems[4]);
			popupMenu.addSeparator();
			popupMenu.add(menuItems[5]);
			// Items that need a host or viewer frame are added only when one exists, and the exit
			// item only in standalone runs.
			if (host != null) {
				popupMenu.add(menuItems[8]);
			}
			popupMenu.addSeparator();
			popupMenu.add(menuItems[9]);
			if (getViewerFrame() != null) {
				popupMenu.add(menuItems[11]);
			}
			if (StringTable.standalone) {
				popupMenu.add(menuItems[12]);
			}
			add(popupMenu);
		}
		popupMenu.show(this, event.getX(), event.getY());
		// Clearing the field makes the next popup rebuild, so host and frame changes show up.
		popupMenu = null;
	}

	/**
	 * Returns the world point under the given screen position at the given depth and the ray direction.
	 */
	private final Vector3[] screenToRay(int x, int y, int distance) {
		// Callers index the result directly, so a camera must exist before picking.
		if (projection == null) {
			return null;
		}
		// perspective is 0 for a parallel camera, and then z equals distance.
		double perspective = projection.getScale() / OrientationViewer.unitScale;
		// Converts the requested depth into the matrix's depth coordinate; perspective 0.5,
		// distance 10 and depthScale 100 give z = 10 / (1 - 0.05), about 10.53.
		double z = distance / (1.0 - perspective * distance / OrientationViewer.depthScale);
		// Mouse positions are in view pixels and pixelScale turns them into canvas pixels.
		Vector3 near = new Vector3(x * pixelScale, y * pixelScale, z, 1.0);
		Vector3 far = new Vector3(x * pixelScale, y * pixelScale, z - 1.0, 1.0);
		near.leftMultMatrix(projection.combinedInv);
		far.leftMultMatrix(projection.combinedInv);
		// A perspective camera needs the homogeneous divide on both points.
		if (perspective != 0.0) {
			int i = 0;
			do {
				near.data[i] /= near.data[3];
				far.data[i] /= far.data[3];
			} while (++i < 4);
		}
		// far minus near is the ray direction, not normalized.
		far.subtract(near);
		return new Vector3[]{near, far};
	}

	private final void setToolMode(int mode) {
		// Changes the tool, sets a cursor for its group and tells both cameras, whose drag
		// handling depends on the tool.
		if (toolMode == mode) {
			return;
		}
		toolMode = mode;
		switch (toolMode) {
			case 0:
			case 17:
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				break;
			case 1:
				setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
				break;
			case 2:
			case 5:
			case 6:
			case 8:
			case 9:
			case 12:
			case 13:
			case 16:
			case 18:
				setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
				break;
			case 3:
				setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
				break;
			case 4:
				setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
				break;
			default:
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				break;
		}
		if (projection != null) {
			projection.mode = toolMode;
		}
		if (getTransformMode() != 0) {
			secondaryView.dragMode = toolMode;
		}
	}

	public final void setDynamicMode(boolean enabled) {
		setFlag(65536L, enabled);
	}

	public final boolean isDepthBuffer() {
		return hasFlag(131072L);
	}

	public final boolean isDoubleBuffering() {
		return hasFlag(16777216L);
	}

	public final Dimension getSize() {
		return super.getSize();
	}

	public final void updateCameraBox() {
		if (projection == null) {
			return;
		}
		Mesh box = cameraBox;
		if (box == null) {
			return;
		}
		// The box is built in eye coordinates and sized by the camera's field width.
		double fieldWidth = projection.getDistanceScale();
		// Camera box size scales with the field width. For example, field width 2 with unitScale
		// 10 gives half = 1 and length = 4.
		double half = fieldWidth * 0.5 * OrientationViewer.unitScale / 10.0;
		double length = fieldWidth * 2.0 * OrientationViewer.unitScale / 10.0;
		double eye = OrientationViewer.unitScale;
		box.getVertex(0).set(-half, -half, eye + length);
		box.getVertex(1).set(half, -half, eye + length);
		box.getVertex(2).set(half, half, eye + length);
		box.getVertex(3).set(-half, half, eye + length);
		box.getVertex(4).set(-half, -half, eye);
		box.getVertex(5).set(half, -half, eye);
		box.getVertex(6).set(half, half, eye);
		box.getVertex(7).set(-half, half, eye);
		box.getVertex(8).set(0.0, 0.0, eye);
		box.getVertex(9).set(0.0, 2.0 * half, eye);
		box.getVertex(10).set(0.0, 0.0, eye - length);
		// The inverse model-view matrix moves the eye-space vertices into world coordinates, so
		// the box sits where the camera is.
		Matrix transform = projection.modelViewInv;
		int i = 0;
		do {
			Vector3 vertex = box.getVertex(i);
			tmpVector.copy(vertex);
			vertex.transform(transform, tmpVector, true);
		} while (++i < 11);
		if (sceneGraph != null) {
			SurfaceRenderer node = sceneGraph.findByLayer(box);
			if (node != null) {
				// In multi-view the geometry's own update runs instead of only this display's node
				// update.
				if (!isMultiView()) {
					node.update(box);
					return;
				}
				box.update(box);
			}
		}
	}

	public final void setEditMode(boolean enabled) {
		setFlag(2097152L, enabled);
	}

	public final boolean isEditMode() {
		return hasFlag(2097152L);
	}

	public final void mouseExited(MouseEvent event) {
		mouseInside = false;
	}

	public final void setShowBoundingBox(boolean show) {
		// Shows a helper mesh with eight vertices and six faces whose outlines form the box;
		// updateBoundingBox places the corners.
		if (show == isShowBoundingBox()) {
			return;
		}
		setFlag(128L, show);
		if (show) {
			if (!namedObjects.containsKey("bndbox")) {
				Mesh box = new Mesh();
				box.setDimension(3);
				box.setName(StringTable.getString(15023));
				box.setFilled(false);
				box.setLinesVisible(true);
				box.setLineWidth(boxLineWidth);
				box.setLineColor(boundsColor);
				// The box lines are the outlines of its faces, which take the wire-frame edge
				// colour and width.
				box.showBoundary = true;
				box.setFaceEdgeColor(boundsColor);
				box.setFaceEdgeWidth(boxLineWidth);
				box.setDimension(3);
				box.setVertexCountFixed(8);
				box.setFaceSideCount(3);
				box.setActiveFaces(6);
				// Faces are the low-z face, four sides and the high-z face, with vertices 0 to 3
				// at low z and 4 to 7 at high z.
				box.getElement(0).setIndices(0, 3, 2, 1);
				box.getElement(1).setIndices(0, 1, 5, 4);
				box.getElement(2).setIndices(1, 2, 6, 5);
				box.getElement(3).setIndices(2, 3, 7, 6);
				box.getElement(4).setIndices(3, 0, 4, 7);
				box.getElement(5).setIndices(4, 5, 6, 7);
				namedObjects.put("bndbox", box);
				addGeometry(box, 3, true);
			}
			updateBoundingBox();
			syncLocalTransforms(true);
		} else if (namedObjects.containsKey("bndbox")) {
			removeGeometry((DataSeries) namedObjects.get("bndbox"));
			namedObjects.remove("bndbox");
		}
		update(this);
	}

	public final boolean isShowBoundingBox() {
		return hasFlag(128L);
	}

	/**
	 * Returns the enclosing viewer frame, or null if the canvas lies in another frame.
	 */
	public final Frame getViewerFrame() {
		Component parent;
		// The search stops at the first Frame ancestor: a viewer frame is returned, any other
		// frame gives null.
		for (parent = getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof ViewerFrame) {
				return (Frame) parent;
			}
			if (parent instanceof Frame) {
				return null;
			}
		}
		return null;
	}

	public final void setApplicationFlag(boolean flag) {
		applicationFlag = flag;
	}

	public final void setInfoEnabled(boolean enabled) {
		setFlag(1048576L, enabled);
	}

	public final boolean isInfoEnabled() {
		return hasFlag(1048576L);
	}

	private final void drawCursorInfo(Graphics graphics, int x, int y) {
		// Draws a white box with black text near the cursor showing the cursor position and the
		// selected geometry's name.
		Vector3 vertex = null;
		DataSeries geometry = null;
		String text = "(" + x + "," + y + ")";
		if (selectedObject != null) {
			text = text + "\n" + StringTable.getString(24262) + " = " + selectedObject.getName();
		}
		String[] lines = StringUtil.split(text, '\n');
		graphics.setFont(infoFont);
		FontMetrics metrics = graphics.getFontMetrics();
		int height = metrics.getHeight();
		// The box is at least twenty digit widths wide and grows for longer lines.
		int width = 20 * metrics.charWidth('0');
		for (int i = 0; i < lines.length; i++) {
			width = Math.max(width, metrics.stringWidth(lines[i]));
		}
		int offsetX = 7 * pixelScale;
		int offsetY = 7 * pixelScale;
		int margin = 3 * pixelScale;
		// The box is pulled left and up to stay inside the canvas; canvas width 600, box width 120
		// and pixelScale 1 allow a left edge up to 600 - 120 - 6 - 7 - 5 = 462.
		int left = Math.min(x, canvasWidth - width - 2 * margin - offsetX - 5 * pixelScale);
		int top = Math.min(y, canvasHeight - lines.length * height - 2 * margin - offsetY - 5 * pixelScale);
		graphics.setColor(Color.white);
		graphics.fillRect(left + offsetX, top + offsetY, width + 2 * margin, lines.length * height + 2 * margin);
		graphics.setColor(Color.black);
		for (int i = 0; i < lines.length; i++) {
			graphics.drawString(lines[i], left + offsetX + margin, top + offsetY + margin + (i + 1) * height);
		}
		if (vertex != null) {
			if (geometry != null && geometry.hasTransform()) {
				Matrix transform = geometry.getTransform();
				vertex.setSize(4);
				vertex.setEntry(3, 1.0);
				vertex.leftMultMatrix(transform);
			}
			int[] screen = projectToScreen(vertex);
			graphics.setColor(Color.red);
			graphics.drawOval(screen[0] - 5 * pixelScale, screen[1] - 5 * pixelScale, 10 * pixelScale, 10 * pixelScale);
			drawCross(graphics, 5 * pixelScale, screen[0], screen[1]);
		}
	}

	public final boolean isOffscreenMode() {
		return hasFlag(33554432L);
	}

	public final void setForegroundColor(Color color) {
		// The colour is kept in three places, the field, the colour control and the component
		// foreground, and all three are set together.
		foreColor = color;
		foregroundColor.setColor(color);
		super.setForeground(color);
	}

	public final Color getForegroundColor() {
		return foregroundColor.getColor();
	}

	public final void repaint() {
		super.repaint();
	}

	public final void paint(Graphics graphics) {
		// On exposure a buffered pixelImage is copied out; without one the scene is drawn
		// directly.
		if (!hasFlag(1L)) {
			return;
		}
		painting = true;
		if (validateSize()) {
			if (!isDoubleBuffering() && !isAntiAliasing() || pixelImage == null) {
				paintScene(graphics);
			} else {
				graphics.drawImage(pixelImage, 0, 0, null);
			}
		}
		painting = false;
	}

	public final void setLightingMode(int mode) {
		// Mode 1 turns the lights into helper geometries in the scene; other modes take them out
		// of the scene and namedObjects.
		lightingMode = mode;
		Curve[] list = getLights();
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.length; i++) {
			String name = list[i].getName();
			if (lightingMode == 1) {
				if (!containsGeometry(list[i])) {
					addGeometry(list[i], 0, true);
				}
				if (!namedObjects.containsKey(name)) {
					namedObjects.put(name, list[i]);
				}
			} else {
				if (containsGeometry(list[i])) {
					removeGeometry(list[i]);
				}
				if (namedObjects.containsKey(name)) {
					namedObjects.remove(name);
				}
			}
		}
	}

	public final int getLightingMode() {
		return lightingMode;
	}

	public final double getScale() {
		return projection.scaleParam.getValue();
	}

	public final void setAutoFit(boolean enabled) {
		// Auto fit is kept both as a flag and in the camera's needsRedraw, which isAutoFit reads.
		setFlag(17179869184L, enabled);
		projection.needsRedraw = enabled;
	}

	public final void setName(String name) {
		// Stores the title that paintScene draws and measures its width; a null name also hides
		// the title.
		title = name;
		if (title != null) {
			titleFont = StringTable.getFont(0);
			titleWidth = getFontMetrics(titleFont).stringWidth(title);
			return;
		}
		setTitleVisible(false);
	}

	public final String getName() {
		return title;
	}

	/**
	 * Returns the corners of the given screen rectangle in world coordinates, followed by
	 * the ray direction and the point at the rectangle center.
	 */
	private final Vector3[] rectToRays(IntArray rect) {
		// Six vectors: 0 to 3 the depth-0 corners in the order min x min y, max x min y, max x max
		// y, min x max y; 4 the centre ray direction; 5 the centre point.
		Vector3[] corners = Vector3.resize(null, 6, 4);
		Vector3[] ray0 = screenToRay(Math.min(rect.data[0], rect.data[2]), Math.min(rect.data[1], rect.data[3]), 0);
		corners[0].copy(ray0[0]);
		Vector3[] ray1 = screenToRay(Math.max(rect.data[0], rect.data[2]), Math.min(rect.data[1], rect.data[3]), 0);
		corners[1].copy(ray1[0]);
		Vector3[] ray2 = screenToRay(Math.max(rect.data[0], rect.data[2]), Math.max(rect.data[1], rect.data[3]), 0);
		corners[2].copy(ray2[0]);
		Vector3[] ray3 = screenToRay(Math.min(rect.data[0], rect.data[2]), Math.max(rect.data[1], rect.data[3]), 0);
		corners[3].copy(ray3[0]);
		// The centre comes from shifting the sums; x values 10 and 31 give (41 >> 1) = 20.
		Vector3[] centerRay = screenToRay(rect.data[0] + rect.data[2] >> 1, rect.data[1] + rect.data[3] >> 1, 0);
		corners[4].copy(centerRay[1]);
		corners[5].copy(centerRay[0]);
		// The results are cut to three components.
		for (int i = 0; i < corners.length; i++) {
			corners[i].setSize(3);
		}
		return corners;
	}

	public final void actionPerformed(ActionEvent event) {
		// Popup items are told apart by identity: 0 to 4 choose tools, 5 opens a new display, 6 to
		// 9 run host commands or help, 11 closes, 12 exits.
		Object source = event.getSource();
		// Any menu choice first ends pick highlighting; the vertex tool item turns it on again.
		if (pickHighlight) {
			setPickHighlight(false);
		}
		if (source == menuItems[0]) {
			setActiveTool(0);
			return;
		}
		if (source == menuItems[1]) {
			setActiveTool(17);
			return;
		}
		if (source == menuItems[2]) {
			setActiveTool(1);
			return;
		}
		if (source == menuItems[3]) {
			setActiveTool(3);
			return;
		}
		if (source == menuItems[4]) {
			setActiveTool(5);
			setPickHighlight(true);
			return;
		}
		if (source == menuItems[5]) {
			if (host != null) {
				host.newDisplay();
				return;
			}
			// Without a host a new canvas in its own viewer frame receives copies of this
			// display's geometries and settings.
			Scene3DCanvas display = new Scene3DCanvas(applet, null);
			ViewerFrame viewerFrame = new ViewerFrame(display, "JavaView", null);
			display.hostFrame = viewerFrame;
			copyTo(display);
			viewerFrame.setBounds(50, 50, 400, 350);
			viewerFrame.setVisible(true);
			return;
		}
		if (source == menuItems[6]) {
			if (host != null) {
				host.runCommand(57);
				return;
			}
		} else if (source == menuItems[7]) {
			if (host != null) {
				host.runCommand(35);
				return;
			}
		} else if (source == menuItems[8]) {
			if (host != null) {
				host.runCommand(34);
				return;
			}
		} else if (source == menuItems[9]) {
			if (host != null) {
				host.runCommand(36);
				return;
			}
			// In an applet the help page is looked for under the jars folder and then at the code
			// base; opening the stream first makes a missing page throw before showDocument.
			if (!StringTable.standalone && applet != null) {
				boolean shown = false;
				try {
					URL url = new URL(StringTable.codeBase + "jars/help.html");
					url.openConnection();
					url.openStream().close();
					applet.getAppletContext().showDocument(url, StringTable.getString(24257));
					shown = true;
				} catch (MalformedURLException e) {
				} catch (IOException e) {
				} catch (Exception e) {
				}
				if (!shown) {
					try {
						URL url = new URL(StringTable.codeBase + "help.html");
						url.openConnection();
						url.openStream().close();
						applet.getAppletContext().showDocument(url, StringTable.getString(24257));
						return;
					} catch (MalformedURLException e) {
						return;
					} catch (IOException e) {
						return;
					} catch (Exception e) {
						return;
					}
				}
			}
		} else {
			if (source == menuItems[10]) {
				return;
			}
			// Closing removes the display from a host that holds it, otherwise disposes the
			// enclosing viewer frame.
			if (source == menuItems[11]) {
				if (host != null && host.containsDisplay(this)) {
					host.removeDisplay(this);
					return;
				}
				Frame frame = getViewerFrame();
				if (frame != null) {
					frame.dispose();
					return;
				}
			} else if (source == menuItems[12]) {
				if (host != null) {
					host.exit();
					return;
				}
				// A standalone run without a host ends the JVM.
				System.exit(0);
			}
		}
	}

	public final void mouseEntered(MouseEvent event) {
		mouseInside = true;
		// With this flag bit the canvas takes keyboard focus when the pointer enters, so key tools
		// work without a click.
		if (hasFlag(268435456L)) {
			requestFocus();
		}
	}

	public final void setDepth(int value) {
		// The value is also stored as defaultDepth, which reset(long) copies back.
		defaultDepth = value;
		depth = value;
	}

	public final int getDepth() {
		return depth;
	}

	public final void setBackgroundImageFit(int fit) {
		backgroundImageFit = fit;
	}

	public final int getBackgroundImageFit() {
		return backgroundImageFit;
	}

	public static void drawCross(Graphics graphics, int radius, int x, int y) {
		graphics.drawLine(x - radius, y, x + radius, y);
		graphics.drawLine(x, y - radius, x, y + radius);
	}

	public final void run() {
		// Loop of the animation thread: while the field is set and no paint is running it steps
		// the spin or flies the camera, then sleeps delaySlider.value milliseconds.
		double startTime = 0.0;
		double frameRate = 0.0;
		if (timing) {
			frameCount = 0;
			startTime = new Date().getTime();
		}
		while (animationThread != null) {
			if (!painting) {
				if (isAnimating()) {
					if (getTransformMode() == 0) {
						// The spin steps the main camera in camera mode and the secondary view in
						// transform modes, twice per tick.
						projection.syncMatrices();
						projection.syncMatrices();
					} else {
						secondaryView.applyRotation();
						secondaryView.applyRotation();
					}
					// Drawing flag 1 is cleared around fireCameraEvent so repaints triggered by
					// listeners draw nothing, and the repaint below draws once.
					boolean enabled = hasFlag(1L);
					setFlag(1L, false);
					fireCameraEvent(101);
					setFlag(1L, enabled);
					repaint();
				} else if (toolMode == 18) {
					// fly the camera along the flight direction
					Vector3 interest = (Vector3) projection.getTranslation().clone();
					Vector3 position = projection.getPosition();
					// The interest point moves a tenth along flightDirection, then the blend gives
					// interest + speed * (interest - position); with speed 0.01 and the interest
					// 10 units ahead it moves 0.1 further.
					interest.lerpFrom(interest, 0.1, flightDirection);
					interest.blend(1.0 + flightSpeed, interest, -flightSpeed, position);
					projection.setTranslation(interest);
					Vector3 up = (Vector3) projection.getUpVector().clone();
					Vector3 direction = Vector3.difference(interest, position);
					// A zero view direction ends the run method and clears the field, so
					// startAnimation can start a new one.
					if (!direction.normalize()) {
						animationThread = null;
						return;
					}
					projection.setViewDirection(direction);
					projection.setUpHint(up);
					projection.update(projection);
				}
			}
			if (animationThread == null) {
				return;
			}
			try {
				Thread.sleep(delaySlider.value);
			} catch (InterruptedException e) {}
			// Every timingInterval seconds frameRate is averaged with the rate from frameCount,
			// which paintScene raises; 60 frames in 2 seconds give 30, blended with 0 to 15.
			if (timing) {
				double now = new Date().getTime();
				if (now - startTime > timingInterval * 1000L) {
					frameRate = (frameRate + frameCount / ((now - startTime) / 1000.0)) / 2.0;
					startTime = now;
					frameCount = 0;
				}
			}
		}
	}

	public final DataSeries getSelectedGeometry() {
		if (selectedNode == null) {
			return null;
		}
		return selectedNode.getGeometry();
	}

	public final boolean removeGeometry(DataSeries geometry) {
		// In multi-view each peer holding the geometry drops it first; the returned value reflects
		// only this display.
		if (isMultiView()) {
			int i = 0;
			do {
				if (peers[i] != this && peers[i].containsGeometry(geometry)) {
					peers[i].detachGeometry(geometry);
					peers[i].update(peers[i]);
				}
			} while (++i < 4);
		}
		return detachGeometry(geometry);
	}

	public final void setScalingEnabled(boolean enabled) {
		// Stored as a flag as well, because selectProjection passes it to each newly chosen
		// camera.
		setFlag(8589934592L, enabled);
		if (projection != null) {
			projection.setScalingEnabled(enabled);
		}
	}

	public final void setScaleVector(Vector3 vector) {
		// Kept here as well, since selectProjection hands it to each camera it switches to.
		viewVector = vector;
		if (projection != null) {
			projection.setScaleVector(vector);
		}
	}

	public final Vector3 getScaleVector() {
		return viewVector;
	}

	public final boolean addLight(Curve light) {
		// A light is accepted once per object and per name; it joins lights and namedObjects,
		// becomes a helper node that cannot be selected or edited, and is selected if no light
		// was.
		if (light == null) {
			return false;
		}
		if (!containsLight(light) && (lights == null || lights.get(light.getName()) == null)) {
			if (lights == null) {
				lights = new Hashtable(1);
			}
			lights.put(light.getName(), light);
			if (selectedLight == null) {
				setSelectedLight(light);
			}
			namedObjects.put(light.getName(), light);
			addGeometry(light, 0, true);
			SurfaceRenderer node = sceneGraph.findByLayer(light);
			node.selectable = false;
			node.editable = false;
			return true;
		}
		return false;
	}

	public final void setShowCopyright(boolean show) {
		setFlag(524288L, show);
	}

	public final boolean isShowCopyright() {
		return hasFlag(524288L);
	}

	public final void setDepthCueing(boolean enabled) {
		setFlag(137438953472L, enabled);
	}

	public final boolean isDepthCueing() {
		return hasFlag(137438953472L);
	}

	public final void setEdgeAura(boolean enabled) {
		setFlag(274877906944L, enabled);
	}

	public final boolean isEdgeAura() {
		return hasFlag(274877906944L);
	}

	public final void setDepthSorting(boolean enabled) {
		setFlag(549755813888L, enabled);
	}

	public final boolean isDepthSorting() {
		return hasFlag(549755813888L);
	}

	public final void setMagnet(boolean enabled) {
		setFlag(1073741824L, enabled);
	}

	public final boolean isMagnet() {
		return hasFlag(1073741824L);
	}

	public final boolean isBoundsClipping() {
		return hasFlag(4294967296L);
	}

	public final DataSeries[] getGeometries() {
		// User geometries in scene graph order, or null when there are none.
		SurfaceRenderer[] nodes = getUserNodes();
		if (nodes != null && nodes.length != 0) {
			DataSeries[] geometries = new DataSeries[nodes.length];
			if (geometries != null && geometries.length != 0) {
				for (int i = 0; i < nodes.length; i++) {
					geometries[i] = nodes[i].getGeometry();
				}
				return geometries;
			}
			return null;
		}
		return null;
	}

	/**
	 * Transforms a ray into the local coordinates of the given geometry.
	 */
	private final void toLocalCoordinates(DataSeries geometry, Vector3 point, Vector3 direction) {
		// A null geometry leaves the ray unchanged.
		if (geometry == null) {
			return;
		}
		if (geometry.hasTransform()) {
			// The geometry's transform is copied into a new 4 by 4 matrix before it is applied.
			Matrix transform = new Matrix(4);
			transform.copy(geometry.getTransform());
			if (point != null) {
				point.leftMultMatrix(transform);
			}
			if (direction != null) {
				direction.leftMultMatrix(transform);
			}
		}
		// With the magnet bit the point is snapped to whole numbers; (1.4, 2.6, -0.5) becomes (1,
		// 3, -0) since rint rounds halves to even.
		if (hasFlag(1073741824L)) {
			int size = point.size();
			for (int i = 0; i < size; i++) {
				point.setEntry(i, Math.rint(point.getComponent(i)));
			}
			return;
		}
	}

	private final void toLocalCoordinates(SurfaceRenderer node, Vector3 point, Vector3 direction) {
		if (node == null) {
			return;
		}
		toLocalCoordinates(node.getGeometry(), point, direction);
	}

	public final void setUpdateEnabled(boolean enabled) {
		updateEnabled = enabled;
	}

	public final void setSpaceType(int type) {
		// Sets the type on the display and on the selected node and geometry, and derives
		// spaceDimension: 0 gives 1, 1 and 2 give 2, 6 to 8 give 4, 9 to 11 give 5, any other 3.
		if (selectedNode != null && selectedNode.spaceType != type) {
			selectedNode.setSpaceType(type);
			if (selectedObject != null) {
				selectedObject.setSpaceType(type);
			}
		}
		switch (type) {
			case 0:
				spaceDimension = 1;
				break;
			case 1:
			case 2:
				spaceDimension = 2;
				break;
			case 6:
			case 7:
			case 8:
				spaceDimension = 4;
				break;
			case 9:
			case 10:
			case 11:
				spaceDimension = 5;
				break;
			default:
				spaceDimension = 3;
				break;
		}
		spaceType = type;
	}

	public final int getSpaceType() {
		// The selected node's type wins and is pulled in first.
		if (selectedNode != null && spaceType != selectedNode.spaceType) {
			setSpaceType(selectedNode.spaceType);
		}
		return spaceType;
	}

	public final int getNumLights() {
		if (lights == null) {
			return 0;
		}
		return lights.size();
	}

	public final void setAxesFrame(CubeView frame) {
		// null hides the axes and drops the frame; a new frame is installed and fitted to the
		// bounds.
		if (frame == null) {
			setShowAxes(false);
			if (axesFrame != null) {
				axesFrame = null;
				return;
			}
		} else {
			axesFrame = frame;
			updateAxesFrame();
		}
	}

	public final CubeView getAxesFrame() {
		// The frame is created on first use with this display as its selector.
		if (axesFrame == null) {
			axesFrame = new CubeView(3);
			axesFrame.selector = this;
			axesFrame.setActive(true);
			axesFrame.setName(StringTable.getString(15019));
		}
		updateAxesFrame();
		return axesFrame;
	}

	public final void setShowAxes(boolean show) {
		if (show == isShowAxes()) {
			return;
		}
		setFlag(1024L, show);
		// The axes frame and its planes join as helpers under the names axes frame and axes
		// frame_i; planes get detail 2 in view mode 1 and 1 otherwise.
		if (show) {
			if (axesFrame == null) {
				getAxesFrame();
			}
			if (projection != null) {
				// The frame locks to the current camera's view plane.
				axesFrame.lockAxis = projection.viewPlane;
			}
			PlotChart[] axes = axesFrame.planes;
			int mode = axesFrame.viewMode;
			for (int i = 0; i < axes.length; i++) {
				if (mode == 1) {
					addGeometry(axes[i], 2, true);
				} else {
					addGeometry(axes[i], 1, true);
				}
				namedObjects.put("axes frame" + "_" + String.valueOf(i), axes[i]);
			}
			namedObjects.put("axes frame", axesFrame);
			addGeometry(axesFrame, 1, true);
			// Registered for camera events so the axes follow camera moves.
			addCameraListener(axesFrame);
			fireCameraEvent(101);
		} else if (namedObjects.containsKey("axes frame")) {
			PlotChart[] axes = axesFrame.planes;
			if (axes != null) {
				for (int i = 0; i < axes.length; i++) {
					String key = "axes frame" + "_" + String.valueOf(i);
					removeGeometry(axes[i]);
					namedObjects.remove(key);
				}
			}
			removeGeometry(axesFrame);
			namedObjects.remove("axes frame");
			removeCameraListener(axesFrame);
		}
		update(this);
	}

	public final boolean isShowAxes() {
		return hasFlag(1024L);
	}

	public final boolean hasFlag(long flag) {
		// Any set bit of the mask counts, so a multi-bit mask tests for any of them, not all.
		if ((flags & flag) == 0L) {
			return false;
		}
		return true;
	}

	public final void setShowBackgroundImage(boolean show) {
		setBackgroundImageEnabled(show);
	}

	public final void setPerspectiveOption(boolean enabled) {
		setFlag(4194304L, enabled);
	}

	public final boolean isPerspectiveOption() {
		// The option applies only when the current camera's view plane is 0.
		if (projection.viewPlane == 0) {
			return hasFlag(4194304L);
		}
		return false;
	}

	/**
	 * Fits the camera to the bounding box of the scene.
	 */
	public final boolean fitToBounds() {
		// Needs a scene and a sized canvas; before the first validateSize canvasHeight is -1.
		if (sceneGraph == null) {
			return false;
		}
		if (canvasHeight <= 0) {
			return false;
		}
		Vector3[] bounds = sceneGraph.computeBounds();
		if (bounds == null) {
			return false;
		}
		// Bounds clipping clamps each axis to the values of lowerBounds and upperBounds.
		if (isBoundsClipping()) {
			int i = 0;
			do {
				if (bounds[0].getComponent(i) < lowerBounds[i].getValue()) {
					bounds[0].setEntry(i, lowerBounds[i].getValue());
				}
				if (bounds[1].getComponent(i) > upperBounds[i].getValue()) {
					bounds[1].setEntry(i, upperBounds[i].getValue());
				}
			} while (++i < 3);
		}
		// The zoom is the box diagonal and the interest the box centre; bounds (0, 0, 0) to (3, 4,
		// 0) give zoom 5 and centre (1.5, 2, 0).
		projection.setZoom(Vector3.dist(bounds[0], bounds[1]));
		Vector3 center = new Vector3(3);
		center.blend(0.5, bounds[0], 0.5, bounds[1]);
		projection.setTranslation(center);
		projection.update(projection);
		// In transform modes the secondary view restarts from the refitted camera.
		if (getTransformMode() != 0) {
			secondaryView.setStartMatrices(projection.modelView, projection.modelViewInv);
		}
		fireCameraEvent(101);
		return true;
	}

	public final void setBackgroundImage(Image image) {
		backgroundImage = image;
	}

	public final Image getBackgroundImage() {
		return backgroundImage;
	}

	public final void setBackgroundImageEnabled(boolean enabled) {
		// Enabling loads the image only if none is held: the default path when no path is set,
		// else the stored path; disabling keeps the image.
		if (enabled == isBackgroundImageEnabled()) {
			return;
		}
		setFlag(32L, enabled);
		if (enabled) {
			if (backgroundImage != null) {
				return;
			}
			if (backgroundImagePath == null) {
				setBackgroundImagePath(defaultBackgroundImagePath);
				return;
			}
			if (backgroundImage == null) {
				Image image = loadImage(this, backgroundImagePath);
				if (image == null) {
					return;
				}
				backgroundImage = image;
			}
		}
	}

	public final boolean isBackgroundImageEnabled() {
		return hasFlag(32L);
	}

	public final boolean isShowBackgroundImage() {
		return isBackgroundImageEnabled();
	}

	private final void updatePixelImage() {
		// With anti-aliasing the shown image is a separate view-sized MemoryImageSource over
		// pixelArray, rebuilt only when the view size changes; otherwise the shown image is
		// backImage itself.
		if (isAntiAliasing() && !hasFlag(8L)) {
			if (viewWidth < 0 || viewHeight < 0) {
				return;
			}
			if (pixelArray != null && pixelArray.length() == viewWidth * viewHeight) {
				return;
			}
			pixelArray = new IntArray(viewWidth * viewHeight);
			pixelSource = new MemoryImageSource(viewWidth, viewHeight, pixelArray.data, 0, viewWidth);
			pixelSource.setAnimated(true);
			pixelImage = createImage(pixelSource);
			if (isAntiAliasing() && !hasFlag(8L)) {
				// A new image is filled at once from the current back image.
				filterAntiAlias(backGraphics);
				return;
			}
		} else if (pixelImage != backImage) {
			pixelImage = backImage;
		}
	}

	/**
	 * Returns the nodes of all geometries that are not internal helper objects.
	 */
	public final SurfaceRenderer[] getUserNodes() {
		SurfaceRenderer[] nodes = getNodes();
		if (nodes == null) {
			return null;
		}
		// The array is sized as node count minus namedObjects size; 5 nodes and 2 helpers give 3
		// slots, and a count of zero or less returns null.
		int count = nodes.length - namedObjects.size();
		if (count == 0) {
			return null;
		}
		if (count < 0) {
			return null;
		}
		SurfaceRenderer[] result = new SurfaceRenderer[count];
		int k = 0;
		for (int i = 0; i < nodes.length; i++) {
			if (!namedObjects.contains(nodes[i].getGeometry())) {
				result[k++] = nodes[i];
			}
		}
		return result;
	}

	public final Dimension getPreferredSize() {
		// The preferred size is fixed at 350 by 350.
		Dimension preferredSize = super.getPreferredSize();
		preferredSize.width = 350;
		preferredSize.height = 350;
		return preferredSize;
	}

	public final Dimension getMinimumSize() {
		Dimension preferredSize = super.getPreferredSize();
		preferredSize.width = 350;
		preferredSize.height = 350;
		return preferredSize;
	}

	/**
	 * Allocates the depth buffer; the extra last row holds the clear values.
	 */
	private final void allocateDepthBuffer(int width, int height) {
		if (width > 0 && height > 0) {
			// An existing buffer of the right size is kept.
			if (depthBuffer != null && depthBuffer.length == height + 1 && depthBuffer[0].length == width) {
				return;
			}
			depthBuffer = new int[height + 1][width];
			for (int i = 0; i < width; i++) {
				// The extra row is filled with Integer.MIN_VALUE, the value clearDepthBuffer
				// copies into each row.
				depthBuffer[height][i] = Integer.MIN_VALUE;
			}
			return;
		}
	}

	public final void clearDepthBuffer() {
		// Copying the prefilled row with arraycopy clears a row faster than a loop over pixels.
		allocateDepthBuffer(canvasWidth, canvasHeight);
		for (int i = 0; i < canvasHeight; i++) {
			System.arraycopy(depthBuffer[canvasHeight], 0, depthBuffer[i], 0, canvasWidth);
		}
	}

	public final void setDepthBuffer(boolean enabled) {
		if (isDepthBuffer() == enabled) {
			return;
		}
		// Depth that some node needs stays on, as the pixel image draws its textures.
		if (!enabled && needsDepth) {
			return;
		}
		// Only explicit changes pass here, and depthEnabled remembers the choice for the fast-drag
		// logic.
		setFlag(131072L, enabled);
		depthEnabled = enabled;
		if (enabled) {
			allocateDepthBuffer(canvasWidth, canvasHeight);
			return;
		}
		// Turning depth off frees the buffer and clears the scene graph's render state.
		depthBuffer = null;
		if (sceneGraph != null) {
			sceneGraph.clearRender();
		}
	}

	public final void setDoubleBuffering(boolean enabled) {
		setFlag(16777216L, enabled);
	}

	public final int getToolMode() {
		return toolMode;
	}

	public final void setDefaultTool(int tool) {
		defaultTool = tool;
		setActiveTool(defaultTool);
	}

	public final void setTransformMode(int mode) {
		// Mode 0 drops the secondary view; modes 1 and 2 create it if needed and copy lock, drag
		// mode, size and start matrices from the main camera, then load the selected node's
		// transform and, in mode 2, its projective matrices.
		transformMode = mode;
		if (transformMode == 0) {
			secondaryView = null;
		} else {
			if (secondaryView == null) {
				secondaryView = new ModelCamera(this);
			}
			secondaryView.lockMode = projection.viewPlane;
			secondaryView.dragMode = toolMode;
			secondaryView.dragState = transformMode;
			secondaryView.setScale(viewWidth, viewHeight);
			if (syncedWidth > 0 && syncedHeight > 0) {
				secondaryView.viewWidth = syncedWidth;
				secondaryView.viewHeight = syncedHeight;
			}
			secondaryView.setStartMatrices(projection.modelView, projection.modelViewInv);
			if (selectedNode == null) {
				return;
			}
			if (transformMode != 0) {
				secondaryView.setViewMatrix(selectedNode.getTransform());
			}
			if (transformMode == 2) {
				secondaryView.setTransforms(selectedNode.getProjectiveMatrix(), selectedNode.getProjectiveInverse());
			}
		}
		if (isShowAxes()) {
			updateAxesFrame();
		}
		if (isShowBoundingBox()) {
			updateBoundingBox();
		}
		// A frame mesh built for another dimension is rebuilt.
		if (isShowFrame() && frameMesh != null && spaceDimension != frameMesh.getDimension()) {
			updateFrameMesh(spaceDimension, spaceType, projectionType);
			update(frameMesh);
		}
	}

	public final int getTransformMode() {
		return transformMode;
	}

	private final void showTemporaryBox(boolean show) {
		// Shows the bounding box until the next paint, which calls this with false; a box already
		// visible when it started is left alone.
		if (tempBoxShown == show) {
			return;
		}
		if (show) {
			boxWasShown = isShowBoundingBox();
		}
		tempBoxShown = show;
		if (boxWasShown) {
			return;
		}
		setShowBoundingBox(show);
		repaint();
	}

	public final int addProjection(String name, OrientationViewer camera) {
		if (name != null && camera != null) {
			int index = -1;
			// Only names listed in viewNames are accepted. The return value is the matching
			// index or -1.
			for (int i = 0; i < OrientationViewer.viewNames.length; i++) {
				if (OrientationViewer.viewNames[i].equals(name)) {
					index = i;
					break;
				}
			}
			if (index == -1) {
				return -1;
			}
			projections.put(name, camera);
			// The camera points back to this display and takes the view name.
			camera.host = this;
			camera.setName(name);
			return index;
		}
		return -1;
	}

	public final void setBoxLineWidth(double width) {
		// An existing bounding box gets the new width for its lines and face edges.
		boxLineWidth = width;
		Mesh box = (Mesh) namedObjects.get("bndbox");
		if (box != null) {
			box.setLineWidth(width);
			box.setFaceEdgeWidth(width);
		}
	}

	public final double getBoxLineWidth() {
		return boxLineWidth;
	}

	public final void setVertexPicking(boolean enabled) {
		if (enabled == isVertexPicking()) {
			return;
		}
		// Turning picking off clears the picked vertex's hover flag 11 and drag flag 10.
		if (!enabled && pickedVertex != -1 && selectedNode != null) {
			selectedNode.clearVertexFlag(pickedVertex, 11);
			selectedNode.clearVertexFlag(pickedVertex, 10);
			pickedVertex = -1;
		}
		setFlag(4096L, enabled);
	}

	public final boolean isVertexPicking() {
		return hasFlag(4096L);
	}

	public final void mouseDragged(MouseEvent event) {
		// the first drag event is skipped
		if (firstDrag) {
			firstDrag = false;
			try {
				// The skipped event still waits one delay period.
				Thread.sleep(delaySlider.value);
				return;
			} catch (InterruptedException e) {
				return;
			}
		}
		if (event.isPopupTrigger()) {
			return;
		}
		int x = event.getX();
		int y = event.getY();
		// An event at the last position is dropped.
		if (!hasMoved(x, y)) {
			return;
		}
		// constrain the drag to the dominant direction
		if (event.isShiftDown() || toolMode == 17) {
			if (!dragStarted) {
				// The first constrained event decides the axis: a wider horizontal move locks y;
				// press (100, 100) and drag to (110, 104) keeps y at 100 from then on.
				dragAxis = Math.abs(x - pressX) >= Math.abs(y - pressY) ? 2 : 1;
				dragStarted = true;
			}
			// Selection and zoom rectangles are not constrained.
			if (dragStarted && toolMode != 9 && toolMode != 12 && toolMode != 10 && toolMode != 11 && toolMode != 2) {
				if (dragAxis == 2) {
					y = pressY;
				} else {
					x = pressX;
				}
			}
		}
		// keep the aspect ratio of the zoom rectangle
		if (toolMode == 2) {
			// The rectangle grows along its short side to match the view ratio; in a 400 by 200
			// view (ratio 2) from (0, 0) to (50, 40), 50 / 40 is below 2, so x becomes 80.
			double ratio = (double) viewWidth / viewHeight;
			double width = Math.abs(x - dragRect.data[0]);
			double height = Math.abs(y - dragRect.data[1]);
			if (width / height < ratio) {
				if (x >= dragRect.data[0]) {
					x = dragRect.data[0] + (int) (ratio * height);
				} else {
					x = dragRect.data[0] - (int) (ratio * height);
				}
			} else if (y >= dragRect.data[1]) {
				y = dragRect.data[1] + (int) (width / ratio);
			} else {
				y = dragRect.data[1] - (int) (width / ratio);
			}
		}
		dragRect.data[2] = x;
		dragRect.data[3] = y;
		// dx and dy are the move since the last event and steer the flight.
		int dx = x - mousePoint.x;
		int dy = y - mousePoint.y;
		mousePoint.x = x;
		mousePoint.y = y;
		toNormalizedCoordinates(dragCoords, x, y, syncedWidth, syncedHeight);
		if (toolMode != 13 && toolMode != 16) {
			if (toolMode == 18) {
				if (projection == null) {
					return;
				}
				// The flight steers toward the world point under the centre shifted by ten times
				// the move; half the old flightDirection is added, flightDirection becomes that
				// point minus the interest, and the interest moves a tenth of the way.
				Vector3[] ray = screenToRay((int) (10.0 * dx + syncedWidth / 2.0), (int) (10.0 * dy + syncedHeight / 2.0), 0);
				ray[0].setSize(3);
				ray[0].lerpFrom(ray[0], 0.5, flightDirection);
				flightDirection.subtract(ray[0], projection.getTranslation());
				ray[0].lerpFrom(projection.getTranslation(), 0.1, flightDirection);
				Vector3 direction = Vector3.difference(ray[0], projection.getPosition());
				if (!direction.normalize()) {
					return;
				}
				projection.setTranslation(ray[0]);
				Vector3 up = (Vector3) projection.getUpVector().clone();
				projection.setViewDirection(direction);
				projection.setUpHint(up);
				projection.update(projection);
				fireCameraEvent(102);
				repaint();
			} else if (toolMode == 6) {
				// Drags that arrive while a paint runs are dropped for tool 6.
				if (painting) {
					return;
				}
				if (drawListeners != null && drawListeners.size() > 0) {
					Object picked = pickObject(x, y);
					if (drawListener != null) {
						drawListener.pickDragged(picked);
					} else if (drawListeners != null) {
						Enumeration listeners = drawListeners.elements();
						while (listeners.hasMoreElements()) {
							((DrawListener) listeners.nextElement()).pickDragged(picked);
						}
					}
				}
				// Without the cross (flag 16) or cursor info (flag 256) there is nothing to
				// redraw.
				if (!hasFlag(16L) && !hasFlag(256L)) {
					return;
				}
			} else if (toolMode == 8) {
				if (drawListeners != null && drawListeners.size() > 0) {
					Object picked = pickObject(x, y);
					if (drawListener != null) {
						drawListener.markDragged(picked);
					} else if (drawListeners != null) {
						Enumeration listeners = drawListeners.elements();
						while (listeners.hasMoreElements()) {
							((DrawListener) listeners.nextElement()).markDragged(picked);
						}
					}
				}
				if (!hasFlag(16L) && !hasFlag(256L)) {
					return;
				}
			} else if (toolMode == 5) {
				if (pickedVertex == -1 || selectedNode == null) {
					return;
				}
				if (!selectedNode.isActive()) {
					return;
				}
				// The vertex keeps the screen depth recorded at press, so it follows the cursor at
				// that depth.
				Vector3[] ray = screenToRay(x, y, pickedScreenPoint.get(2));
				toLocalCoordinates(selectedNode, ray[0], ray[1]);
				if (selectedNode.getDimension() == 2) {
					projectToPlane(ray[0], ray[1]);
				}
				IntArray selection;
				if (dragSelectedVertices && (selection = selectedNode.getSelectedVertices()) != null && selection.length() != 0) {
					// move all selected vertices by the shift of the picked vertex
					Vector3 shift = Vector3.copyOf(ray[0]);
					shift.setSize(selectedNode.getDimension());
					// The shift is the new position minus the picked vertex's old one; moving a
					// vertex at (1, 0, 0) to (1, 2, 0) shifts each selected vertex by (0, 2, 0).
					shift.subtract(selectedNode.getVertex(pickedVertex));
					int count = selection.length();
					for (int i = 0; i < count; i++) {
						int index = selection.get(i);
						Vector3 vertex = selectedNode.getVertex(index);
						vertex.add(shift);
						selectedNode.setVertex(index, vertex);
					}
					// The picked vertex is finally set exactly to the cursor point.
					if (pickedVertex > -1) {
						selectedNode.setVertex(pickedVertex, ray[0]);
					}
				} else {
					selectedNode.setVertex(pickedVertex, ray[0]);
					// Flag 10 marks the vertex as dragged until mouseReleased clears it.
					selectedNode.setVertexFlag(pickedVertex, 10);
				}
				if (drawListener != null) {
					drawListener.vertexDragged(selectedObject, pickedVertex, ray[0]);
				} else if (drawListeners != null) {
					Enumeration listeners = drawListeners.elements();
					while (listeners.hasMoreElements()) {
						((DrawListener) listeners.nextElement()).vertexDragged(selectedObject, pickedVertex, ray[0]);
					}
				}
				if (selectedObject != null) {
					selectedObject.update(selectedObject);
				}
				if (isShowAxes()) {
					updateAxesFrame();
				}
			} else if (toolMode != 9 && toolMode != 10 && toolMode != 2 && toolMode != 12 && toolMode != 11) {
				if (getTransformMode() == 0) {
					projection.handleDrag(x, y, dragStarted);
					projection.update(projection);
				} else {
					secondaryView.updateDrag(x, y, dragStarted);
					secondaryView.update(secondaryView);
				}
				// Type 102 makes camera listeners rotate step by step.
				fireCameraEvent(102);
				moveDirty = true;
			}
		} else {
			// Tools 13 and 16 add a new vertex at each drag position where the ray meets depth 0,
			// without reusing existing vertices.
			if (selectedNode == null) {
				return;
			}
			Vector3[] ray = screenToRay(x, y, 0);
			toLocalCoordinates(selectedNode, ray[0], ray[1]);
			pickedVertex = selectedNode.addVertex(ray[0]);
			if (toolMode == 16) {
				selectedNode.setVertexFlag(pickedVertex, 1);
			}
			if (polygonVertices != null) {
				polygonVertices.addValue(pickedVertex);
			}
			if (selectedObject != null) {
				selectedObject.update(selectedObject);
			}
			if (isShowAxes()) {
				updateAxesFrame();
			}
		}
		repaint();
	}

	public final void mouseClicked(MouseEvent event) {
		if (event.isPopupTrigger()) {
			showPopupMenu(event);
			return;
		}
	}

	public final void resetView() {
		// Key toggles restore defaultFlags afterwards, so this undoes them and resets the camera.
		reset(defaultFlags);
	}

	private final boolean updateCanvasSize() {
		// The canvas is the view times pixelScale; a 300 by 200 view with anti-aliasing gives 600
		// by 400. Work is done only when that changes or no back image exists.
		if (viewWidth >= 0 && viewHeight >= 0) {
			if (canvasWidth == pixelScale * viewWidth && canvasHeight == pixelScale * viewHeight && backImage != null) {
				return true;
			}
			canvasWidth = pixelScale * viewWidth;
			canvasHeight = pixelScale * viewHeight;
			projection.setViewSize(canvasWidth, canvasHeight);
			if (getTransformMode() != 0) {
				secondaryView.setScale(canvasWidth, canvasHeight);
			}
			if (isDepthBuffer()) {
				allocateDepthBuffer(canvasWidth, canvasHeight);
			}
			if (isDoubleBuffering() || isAntiAliasing()) {
				backImage = createImage(canvasWidth, canvasHeight);
				// createImage gives null until the canvas is displayable, which is reported as
				// failure.
				if (backImage == null) {
					return false;
				}
				backGraphics = backImage.getGraphics();
				// A fresh back image with a selected node triggers the first automatic fit, then a
				// paint fills the buffer.
				if (selectedNode != null) {
					setFrameTitle(selectedNode.getGeometry().getName());
					if (!viewFitted) {
						viewFitted = true;
						fitToBounds();
						centerView();
						initProjection();
					}
				}
				painting = true;
				paintScene(backGraphics);
				painting = false;
			}
			return true;
		}
		return true;
	}

	public final void updateBoundingBox() {
		// Places the box at the scene bounds in camera mode or at the selected node's bounds in
		// transform modes; nothing happens while the box itself is selected.
		Mesh box = (Mesh) namedObjects.get("bndbox");
		if (box == null) {
			return;
		}
		if (selectedNode != null && selectedNode.getGeometry() != box) {
			Vector3[] bounds;
			if (getTransformMode() == 0) {
				bounds = sceneGraph.computeBounds();
			} else {
				bounds = selectedNode.getBounds();
			}
			if (bounds == null) {
				return;
			}
			if (isBoundsClipping()) {
				int i = 0;
				do {
					if (bounds[0].getComponent(i) < lowerBounds[i].getValue()) {
						bounds[0].setEntry(i, lowerBounds[i].getValue());
					}
					if (bounds[1].getComponent(i) > upperBounds[i].getValue()) {
						bounds[1].setEntry(i, upperBounds[i].getValue());
					}
				} while (++i < 3);
			}
			// Vertices 0 to 3 go round the low-z face and 4 to 7 the same way at high z; bounds
			// (0, 0, 0) to (1, 2, 3) put vertex 2 at (1, 2, 0) and vertex 7 at (0, 2, 3).
			box.setVertex(0, bounds[0]);
			box.getVertex(1).set(bounds[1].data[0], bounds[0].data[1], bounds[0].data[2]);
			box.getVertex(2).set(bounds[1].data[0], bounds[1].data[1], bounds[0].data[2]);
			box.getVertex(3).set(bounds[0].data[0], bounds[1].data[1], bounds[0].data[2]);
			box.getVertex(4).set(bounds[0].data[0], bounds[0].data[1], bounds[1].data[2]);
			box.getVertex(5).set(bounds[1].data[0], bounds[0].data[1], bounds[1].data[2]);
			box.setVertex(6, bounds[1]);
			box.getVertex(7).set(bounds[0].data[0], bounds[1].data[1], bounds[1].data[2]);
			box.computeFaceNormals();
			if (sceneGraph != null) {
				SurfaceRenderer node = sceneGraph.findByLayer(box);
				if (node != null) {
					node.update(box);
				}
			}
			return;
		}
	}

	public final void setShowCameraInterest(boolean show) {
		if (show == isShowCameraInterest()) {
			return;
		}
		setFlag(68719476736L, show);
		if (show) {
			// The cross is kept in namedObjects, so it counts as a helper and not as a user geometry.
			if (!namedObjects.containsKey("camera interes")) {
				Mesh box = new Mesh();
				box.setDimension(3);
				box.setName(StringTable.getString(15026));
				box.setPointsVisible(true);
				box.setLinesVisible(true);
				box.setPointThickness(boxLineWidth);
				box.setPointColor(Color.red.darker());
				box.setDimension(3);
				// Seven vertices, the centre 0 and a pair per axis; each of the three polyline
				// edges runs through the centre, such as 1-0-2 along x.
				box.setVertexCountFixed(7);
				box.setEdgeStyle(3);
				box.setActiveEdges(3);
				box.getEdge(0).setIndices(1, 0, 2);
				box.getEdge(1).setIndices(3, 0, 4);
				box.getEdge(2).setIndices(5, 0, 6);
				cameraInterestBox = box;
				namedObjects.put("camera interes", box);
				addGeometry(box, 0, true);
				sceneGraph.findByLayer(box).selectable = false;
			}
			updateCameraInterestBox();
			syncLocalTransforms(true);
		} else {
			if (namedObjects.containsKey("camera interes")) {
				removeGeometry((DataSeries) namedObjects.get("camera interes"));
				namedObjects.remove("camera interes");
			}
			if (cameraInterestBox != null) {
				removeGeometry(cameraInterestBox);
				cameraInterestBox = null;
			}
		}
		update(this);
	}

	public final boolean isShowCameraInterest() {
		return hasFlag(68719476736L);
	}

	/**
	 * Rebuilds the coordinate frame with one labelled axis per dimension.
	 */
	private final void updateFrameMesh(int dimension, int space, int projectionMode) {
		if (frameMesh == null) {
			return;
		}
		frameMesh.setSpaceType(space);
		frameMesh.setProjectionType(projectionMode);
		// A mesh with the same dimension and matching edge count is kept.
		if (frameMesh.getDimension() == dimension && frameMesh.edgeCount == dimension) {
			return;
		}
		frameMesh.setDimension(dimension);
		// Vertex 0 is the origin and vertex i + 1 gets entry i set to unitScale / 10, joined to
		// the origin; dimension 3 gives four vertices labelled X, Y and Z on edges 0-1, 0-2 and
		// 0-3.
		frameMesh.setVertexCountFixed(dimension + 1);
		frameMesh.setEdgeStyle(2);
		frameMesh.setActiveEdges(dimension);
		for (int i = 0; i < dimension; i++) {
			Vector3 vertex = frameMesh.getVertex(i + 1);
			vertex.setEntry(i, OrientationViewer.unitScale / 10.0);
			vertex.name = axisLabels[i];
			frameMesh.getEdge(i).setPair(0, i + 1);
		}
	}

	private final void setShowMarkers(boolean show) {
		// Toggles node state 50 on the selected node; a node that already had the state when
		// showing started keeps it when showing ends.
		if (showMarkers == show) {
			return;
		}
		if (selectedNode == null) {
			return;
		}
		if (show) {
			markersPreset = selectedNode.hasState(50);
		}
		showMarkers = show;
		if (markersPreset) {
			return;
		}
		selectedNode.setState(50, show);
		selectedObject.update(null);
		repaint();
	}

	/**
	 * Switches the depth buffer on when some node needs it and off when no longer needed.
	 */
	private final void updateDepthState() {
		hasTransparency = false;
		needsDepth = false;
		SurfaceRenderer[] nodes = getNodes();
		// The scan stops at the first node with state 73, which sets both hasTransparency and
		// needsDepth, or state 98; transparent or textured nodes need depth but the scan goes on.
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i].hasState(73)) {
				hasTransparency = true;
				needsDepth = true;
				break;
			}
			if (nodes[i].hasState(98)) {
				needsDepth = true;
				break;
			}
			if (nodes[i].transparent || nodes[i].textured) {
				needsDepth = true;
			}
		}
		// Depth switched on here is marked depthAutoEnabled so it goes off again once no node
		// needs it, while a buffer turned on by the user stays.
		if (needsDepth && !isDepthBuffer()) {
			setDepthBuffer(true);
			depthAutoEnabled = true;
		}
		if (!needsDepth && depthAutoEnabled) {
			setDepthBuffer(false);
			depthAutoEnabled = false;
		}
	}

	public final void setFrameImageFit(int fit) {
		frameImageFit = fit;
	}

	public final int getFrameImageFit() {
		return frameImageFit;
	}

	public final void setDetail(int detail, DataSeries geometry) {
		if (!containsGeometry(geometry)) {
			return;
		}
		// The node is removed and re-added so the scene graph takes the new detail into account on
		// insertion.
		SurfaceRenderer node = sceneGraph.findByLayer(geometry);
		sceneGraph.removeElement(node);
		node.detail = detail;
		sceneGraph.addElement(node);
	}

	public final boolean isAnimating() {
		return hasFlag(262144L);
	}

	/**
	 * Moves the point along the direction onto the plane z = 0.
	 */
	private final void projectToPlane(Vector3 point, Vector3 direction) {
		if (point != null && direction != null) {
			// t = -z / dz moves the point to z = 0; z 4 with direction z -2 gives t 2. A direction
			// nearly parallel to the plane only zeroes z.
			if (Math.abs(direction.getComponent(2)) > 1e-09) {
				point.lerpFrom(point, -point.getComponent(2) / direction.getComponent(2), direction);
				return;
			}
			point.setEntry(2, 0.0);
			return;
		}
	}

	public final boolean selectGeometry(DataSeries geometry) {
		// null clears the selection; a geometry not in the scene returns false. Selecting syncs
		// transform mode, space and projection types and the frame mesh, then tells the host and
		// listeners.
		if (geometry != null && !containsGeometry(geometry)) {
			return false;
		}
		setSelectedNode(sceneGraph.findByLayer(geometry));
		if (selectedNode != null) {
			if (getTransformMode() == 1) {
				secondaryView.setViewMatrix(selectedNode.getTransform());
				syncLocalTransforms(true);
			} else if (getTransformMode() == 2) {
				if (selectedNode.projectiveTransform != null) {
					secondaryView.setTransforms(selectedNode.getProjectiveMatrix(), selectedNode.getProjectiveInverse());
				} else {
					setTransformMode(0);
				}
				syncLocalTransforms(true);
			}
			if (getSpaceType() != selectedNode.spaceType) {
				setSpaceType(selectedNode.spaceType);
			}
			if (getProjectionType() != selectedNode.projectionType) {
				setProjectionType(selectedNode.projectionType);
			}
			if (isShowFrame() && spaceDimension != frameMesh.getDimension()) {
				updateFrameMesh(spaceDimension, spaceType, projectionType);
				update(frameMesh);
			}
		} else if (secondaryView != null) {
			// Without a selection the display leaves transform modes.
			setTransformMode(0);
			secondaryView = null;
		}
		if (host != null) {
			host.selectGeometry(geometry);
		}
		sceneGraph.setSelected(selectedNode);
		if (geometryListeners != null && geometry != null && !namedObjects.contains(geometry)) {
			Enumeration listeners = geometryListeners.elements();
			while (listeners.hasMoreElements()) {
				((ShapeListener) listeners.nextElement()).onUpdate(geometry);
			}
		}
		// The camera update redraws with the new selection.
		projection.update(projection);
		return true;
	}

	public final double getDistance() {
		return projection.maxParam.getValue();
	}

	public final void keyReleased(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// ignore shift and control keys
		if (keyCode != KeyEvent.VK_SHIFT && keyCode != KeyEvent.VK_CONTROL) {
			// Repeated releases of the same key are ignored until keyPressed resets
			// lastKeyReleased.
			if (keyCode == lastKeyReleased) {
				return;
			}
			lastKeyReleased = keyCode;
			lastKeyPressed = -1;
			// Releasing a key ends a key-held tool by restoring activeTool and restarts the camera
			// drag at the cursor.
			setToolMode(activeTool);
			projection.setDragStart(mousePoint.x, mousePoint.y);
			moveDirty = false;
			if (!event.isShiftDown()) {
				switch (keyCode) {
					case KeyEvent.VK_A:
						setShowMarkers(false);
						setPickHighlight(false);
						return;
					case KeyEvent.VK_E:
						if (selectedNode != null) {
							// A polygon needs at least two collected vertex indices.
							if (polygonVertices != null && polygonVertices.length() > 1) {
								selectedNode.addPolygon(polygonVertices);
								selectedNode.clearSelection();
								selectedObject.update(selectedObject);
							}
							polygonVertices = null;
							setShowMarkers(false);
							setPickHighlight(false);
							return;
						}
						return;
					case KeyEvent.VK_M:
						setPickHighlight(false);
						break;
					case KeyEvent.VK_P:
						setPickHighlight(false);
						repaint();
						return;
					case KeyEvent.VK_U:
					case KeyEvent.VK_X:
						break;
					default:
						return;
				}
				repaint();
				return;
			}
			return;
		}
		// Releasing Shift or Control only clears the repeat tracking of presses.
		lastKeyPressed = -1;
	}

	public final void centerView() {
		// Moves the camera interest to the centre of the scene bounds without changing the zoom.
		if (sceneGraph == null) {
			return;
		}
		Vector3[] bounds = sceneGraph.computeBounds();
		if (bounds == null) {
			return;
		}
		if (isBoundsClipping()) {
			int i = 0;
			do {
				if (bounds[0].getComponent(i) < lowerBounds[i].getValue()) {
					bounds[0].setEntry(i, lowerBounds[i].getValue());
				}
				if (bounds[1].getComponent(i) > upperBounds[i].getValue()) {
					bounds[1].setEntry(i, upperBounds[i].getValue());
				}
			} while (++i < 3);
		}
		Vector3 center = new Vector3(3);
		center.blend(0.5, bounds[0], 0.5, bounds[1]);
		projection.setTranslation(center);
		projection.update(projection);
		if (getTransformMode() != 0) {
			secondaryView.setStartMatrices(projection.modelView, projection.modelViewInv);
		}
		fireCameraEvent(101);
	}

	public final void mouseMoved(MouseEvent event) {
		int x = event.getX();
		int y = event.getY();
		if (!hasMoved(x, y)) {
			return;
		}
		mousePoint.x = x;
		mousePoint.y = y;
		if (moveDirty) {
			// After a camera drag, moving away from the release point restarts the spin if
			// animation is on.
			if ((Math.abs(releaseX - x) > 0 || Math.abs(releaseY - y) > 0) && isAnimating()) {
				startAnimation();
			}
			moveDirty = false;
		}
		// With cursor info shown the canvas redraws on each move.
		if (hasFlag(256L)) {
			repaint();
		}
		// In picking or highlight mode the vertex under the cursor gets hover flag 11 through
		// pickVertex, and the previous one loses it.
		if (selectedNode != null && (isVertexPicking() || pickHighlight)) {
			int vertex = selectedNode.pickVertex(pickRectangle(x, y), 11);
			if (vertex != pickedVertex) {
				selectedNode.clearVertexFlag(pickedVertex, 11);
				pickedVertex = vertex;
				repaint();
			}
		}
	}

	public final Curve getSelectedLight() {
		return selectedLight;
	}

	public final boolean removeLight(Curve light) {
		// Removes by identity, then the helper geometry and name entry; a selected light passes to
		// another remaining light, and an empty table returns lighting mode to 0.
		if (lights != null && containsLight(light)) {
			Enumeration keys = lights.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				if (light != lights.get(key)) {
					continue;
				}
				lights.remove(key);
				if (containsGeometry(light)) {
					removeGeometry(light);
				}
				if (namedObjects.containsKey(light.getName())) {
					namedObjects.remove(light.getName());
				}
				break;
			}
			if (selectedLight == light) {
				if (lights.size() > 0) {
					setSelectedLight((Curve) lights.elements().nextElement());
				} else {
					setSelectedLight(null);
				}
			}
			if (lights != null && lights.size() == 0) {
				setLightingMode(0);
			}
			return true;
		}
		return false;
	}

	public final boolean containsLight(Curve light) {
		if (lights != null && light != null) {
			return lights.contains(light);
		}
		return false;
	}

	public final void updateAxesFrame() {
		// Fits the axes to the scene bounds in camera mode or to the selected node's bounds
		// otherwise, clamped when bounds clipping is on.
		if (axesFrame == null) {
			return;
		}
		if (selectedNode == null) {
			return;
		}
		Vector3[] bounds;
		if (getTransformMode() == 0) {
			bounds = sceneGraph.computeBounds();
		} else {
			bounds = selectedNode.getBounds();
		}
		if (bounds == null) {
			return;
		}
		if (isBoundsClipping()) {
			int i = 0;
			do {
				if (bounds[0].getComponent(i) < lowerBounds[i].getValue()) {
					bounds[0].setEntry(i, lowerBounds[i].getValue());
				}
				if (bounds[1].getComponent(i) > upperBounds[i].getValue()) {
					bounds[1].setEntry(i, upperBounds[i].getValue());
				}
			} while (++i < 3);
		}
		axesFrame.setBounds(bounds);
		axesFrame.applyView(bounds, null);
		axesFrame.update(axesFrame);
	}

	public final void setBoundsColor(Color color) {
		if (color == null) {
			return;
		}
		boundsColor = color;
		// An existing bounding box takes the colour for its lines and face edges.
		Mesh box = (Mesh) namedObjects.get("bndbox");
		if (box != null) {
			box.setLineColor(color);
			box.setFaceEdgeColor(color);
		}
	}

	public final Color getBoundsColor() {
		return boundsColor;
	}

	private final Rectangle pickRectangle(int x, int y) {
		// A square of 6 canvas pixels per side scaled by pixelScale around the point; (10, 20) at
		// pixelScale 2 gives x 14, y 34 and side 12.
		int radius = 3 * pixelScale;
		int centerX = x * pixelScale;
		int centerY = y * pixelScale;
		return new Rectangle(centerX - radius, centerY - radius, 2 * radius, 2 * radius);
	}

	public final Rectangle toRectangle(int[] corners) {
		Rectangle rectangle = new Rectangle();
		// Normalizes two corners in view pixels to a canvas rectangle; corners (30, 10, 10, 40) at
		// scale 1 give x 10, y 10, width 20 and height 30.
		rectangle.x = Math.min(corners[0], corners[2]) * pixelScale;
		rectangle.y = Math.min(corners[1], corners[3]) * pixelScale;
		rectangle.width = Math.abs(corners[2] - corners[0]) * pixelScale;
		rectangle.height = Math.abs(corners[3] - corners[1]) * pixelScale;
		return rectangle;
	}

	public final void setProjectionType(int type) {
		if (selectedNode != null) {
			selectedNode.setProjectionType(type);
			if (selectedObject != null) {
				selectedObject.setProjectionType(type);
			}
		}
		projectionType = type;
	}

	public final int getProjectionType() {
		if (selectedNode != null) {
			// The selected node's type takes precedence and is copied into the field.
			projectionType = selectedNode.projectionType;
		}
		return projectionType;
	}

	public final void setAnimating(boolean enabled) {
		setFlag(262144L, enabled);
		if (enabled) {
			startAnimation();
			return;
		}
		// Clearing the field stops run at its next check.
		if (animationThread != null) {
			animationThread = null;
		}
	}

	public final OrientationViewer[] getProjections() {
		OrientationViewer[] result = new OrientationViewer[projections.size()];
		int i = 0;
		Enumeration elements = projections.elements();
		while (elements.hasMoreElements()) {
			result[i++] = (OrientationViewer) elements.nextElement();
		}
		return result;
	}

	private final synchronized void setSelectedNode(SurfaceRenderer node) {
		// A null node clears both selection fields.
		if (node == null) {
			selectedNode = null;
			selectedObject = null;
		} else {
			// only the selected geometry stays active
			if (hasFlag(2048L) && selectedNode != null && selectedNode != node) {
				DataSeries previous = selectedNode.getGeometry();
				if (!namedObjects.contains(previous)) {
					if (previous.isActive()) {
						previous.setActive(false);
					}
					if (selectedNode.isActive()) {
						selectedNode.setActive(false);
					}
				}
			}
			selectedNode = node;
			// The newly selected node is made active if it was not.
			if (!selectedNode.isActive()) {
				selectedNode.setActive(true);
			}
			selectedObject = node.getGeometry();
		}
		if (selectedNode != null && isShowAxes()) {
			updateAxesFrame();
		}
		if (selectedNode != null && isShowBoundingBox()) {
			updateBoundingBox();
		}
		if (node == null) {
			setFrameTitle(null);
			return;
		}
		setFrameTitle(selectedObject.getName());
	}

	public final void keyPressed(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// ignore shift and control keys
		if (keyCode != KeyEvent.VK_SHIFT && keyCode != KeyEvent.VK_CONTROL) {
			if (event.isControlDown()) {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				switch (keyCode) {
					case KeyEvent.VK_TAB: {
						// select the next geometry
						DataSeries current = getSelectedGeometry();
						SurfaceRenderer[] nodes = getUserNodes();
						if (nodes == null) {
							return;
						}
						int index = -1;
						for (int i = 0; i < nodes.length; i++) {
							if (current == nodes[i].getGeometry()) {
								index = i;
								break;
							}
						}
						// The search starts after the current node and wraps; the first active
						// geometry wins, or the next one when flag 2048 is set, otherwise the
						// first node is chosen if it differs from the current one.
						if (index != -1) {
							DataSeries candidate = null;
							for (int i = 0; i < nodes.length; i++) {
								DataSeries next = nodes[(index + i + 1) % nodes.length].getGeometry();
								if (next != current && !namedObjects.contains(next)) {
									if (next.isActive() || hasFlag(2048L)) {
										selectGeometry(next);
										update(this);
										return;
									}
									if (candidate == null) {
										candidate = next;
									}
								}
							}
						}
						if (nodes.length > 0 && nodes[0] != null) {
							DataSeries first = nodes[0].getGeometry();
							if (first != current) {
								selectGeometry(first);
								update(this);
								return;
							}
						}
						break;
					}
					default:
						break;
				}
				return;
			}
			// Key repeat is ignored, except for VK_Y, which can be held down to speed up
			// the flight.
			if (keyCode == lastKeyPressed && keyCode != KeyEvent.VK_Y) {
				return;
			}
			lastKeyPressed = keyCode;
			lastKeyReleased = -1;
			// Both cameras restart the drag at the cursor so a key tool continues from there.
			projection.beginDrag(mousePoint.x, mousePoint.y);
			if (getTransformMode() != 0) {
				secondaryView.beginDrag(mousePoint.x, mousePoint.y);
			}
			// key toggles do not change the default flags
			long savedFlags = defaultFlags;
			boolean needsRepaint = true;
			if (event.isShiftDown()) {
				switch (keyCode) {
					case KeyEvent.VK_A:
						setEditMode(!isEditMode());
						break;
					case KeyEvent.VK_B:
						setShowBoundingBox(!isShowBoundingBox());
						break;
					case KeyEvent.VK_C:
						setFlag(16L, !hasFlag(16L));
						break;
					case KeyEvent.VK_D:
						setPerspectiveOption(!isPerspectiveOption());
						break;
					case KeyEvent.VK_E:
						setEditMode(!isEditMode());
						break;
					case KeyEvent.VK_F:
						setShowFrame(!isShowFrame());
						break;
					case KeyEvent.VK_G:
						setShowGrid(!isShowGrid());
						break;
					case KeyEvent.VK_H:
						if (hasFlag(256L)) {
							setFlag(256L, false);
							break;
						}
						setFlag(256L, true);
						break;
					case KeyEvent.VK_I:
						setShowBackgroundImage(!isShowBackgroundImage());
						break;
					case KeyEvent.VK_J:
						// Lighting modes cycle through the light categories; entering mode 1
						// without lights adds the default three.
						setLightingMode((lightingMode + 1) % Curve.categoryNames.length);
						if (lightingMode == 1 && (lights == null || lights.size() == 0)) {
							addDefaultLights();
						}
						break;
					case KeyEvent.VK_L:
						setFlag(4L, !hasFlag(4L));
						break;
					case KeyEvent.VK_M:
						setVertexPicking(!isVertexPicking());
						break;
					case KeyEvent.VK_O:
						setObjectMode(!objectMode);
						if (objectMode) {
							SurfaceRenderer[] nodes = sceneGraph.allElements();
							if (nodes != null) {
								for (int i = 0; i < nodes.length; i++) {
									nodes[i].getGeometry().getTransform();
								}
							}
						}
						break;
					case KeyEvent.VK_P:
						setDynamicMode(!isDynamicMode());
						break;
					case KeyEvent.VK_Q:
						setTitleVisible(!isTitleVisible());
						break;
					case KeyEvent.VK_R:
						setShowCopyright(!isShowCopyright());
						break;
					case KeyEvent.VK_S:
						setAntiAliasing(!isAntiAliasing());
						break;
					case KeyEvent.VK_T:
						dragSelectedVertices = !dragSelectedVertices;
						break;
					case KeyEvent.VK_U:
						setToolMode(11);
						break;
					case KeyEvent.VK_V:
						fastInteraction = !fastInteraction;
						break;
					case KeyEvent.VK_X:
						setShowAxes(!isShowAxes());
						break;
					case KeyEvent.VK_Y:
						flightSpeed -= 0.004;
						break;
					case KeyEvent.VK_Z:
						// Depth that some node needs cannot be toggled off here.
						if (needsDepth) {
							return;
						}
						setDepthBuffer(!isDepthBuffer());
						break;
					default:
						return;
				}
				update(this);
			} else {
				// Plain keys repaint only where they set needsRepaint.
				needsRepaint = false;
				switch (keyCode) {
					case KeyEvent.VK_BACK_SPACE:
						setToolMode(14);
						return;
					case KeyEvent.VK_A:
						setToolMode(13);
						setShowMarkers(true);
						setPickHighlight(true);
						needsRepaint = true;
						break;
					case KeyEvent.VK_B: {
						// B makes flight the default tool; a running thread is stopped, otherwise
						// the speed returns to 0.01.
						setDefaultTool(18);
						if (animationThread == null) {
							flightSpeed = 0.01;
							break;
						}
						animationThread = null;
						break;
					}
					case KeyEvent.VK_C:
						centerView();
						needsRepaint = true;
						break;
					case KeyEvent.VK_D:
						// reflect the active geometries at the selected point, line or plane
						setToolMode(15);
						if (selectedNode != null) {
							IntArray selection = selectedNode.getSelectedVertices();
							if (selection != null && selection.length() != 0) {
								int count = selection.length();
								Vector3[] vertices = new Vector3[count];
								for (int i = 0; i < count; i++) {
									vertices[i] = selectedNode.getVertex(selection.get(i));
								}
								selectedNode.clearSelection();
								Matrix reflection = null;
								boolean keepOrientation = true;
								// One selected vertex gives a point reflection, two a reflection
								// built from the first point and the difference of the two, three
								// a reflection in the plane they span; each active user geometry
								// gets a reflected copy added as a new geometry.
								switch (count) {
									case 1:
										reflection = Scene.pointReflection(vertices[0]);
										keepOrientation = true;
										break;
									case 2: {
										Vector3 direction = Vector3.difference(vertices[1], vertices[0]);
										reflection = Scene.reflectionAcrossPlane(vertices[0], direction);
										keepOrientation = false;
										break;
									}
									case 3:
										reflection = Scene.reflectionFromPlane(vertices[0], Vector3.difference(vertices[1], vertices[0]),
												Vector3.difference(vertices[2], vertices[0]));
										keepOrientation = false;
										break;
									default:
										break;
								}
								if (reflection != null) {
									SurfaceRenderer[] nodes = getUserNodes();
									if (nodes != null) {
										for (int i = 0; i < nodes.length; i++) {
											if (nodes[i].isActive()) {
												addGeometry(nodes[i].getGeometry().applyTransform(reflection, keepOrientation,
														reflection.det() < 0.0));
											}
										}
										update(this);
									}
								}
								needsRepaint = true;
							}
						}
						break;
					case KeyEvent.VK_E:
						if (selectedNode != null) {
							setToolMode(16);
							// E starts polygon input; mousePressed collects vertex indices until
							// the release of E builds the polygon.
							polygonVertices = new IntArray();
							setShowMarkers(true);
							setPickHighlight(true);
							needsRepaint = true;
						}
						break;
					case KeyEvent.VK_F: {
						fitToBounds();
						needsRepaint = true;
						break;
					}
					case KeyEvent.VK_H:
						if (hasFlag(256L)) {
							setFlag(256L, false);
						} else {
							setFlag(256L, true);
						}
						needsRepaint = true;
						break;
					case KeyEvent.VK_I:
						setToolMode(6);
						return;
					case KeyEvent.VK_M:
						setToolMode(9);
						setPickHighlight(true);
						break;
					case KeyEvent.VK_N:
						setToolMode(10);
						break;
					case KeyEvent.VK_O:
						setToolMode(0);
						break;
					case KeyEvent.VK_P:
						setToolMode(5);
						setPickHighlight(true);
						break;
					case KeyEvent.VK_Q: {
						setAnimating(false);
						update(this);
						break;
					}
					case KeyEvent.VK_R: {
						resetView();
						update(this);
						break;
					}
					case KeyEvent.VK_S:
						setToolMode(1);
						break;
					case KeyEvent.VK_T:
						setToolMode(3);
						break;
					case KeyEvent.VK_U:
						setToolMode(12);
						break;
					case KeyEvent.VK_V:
						setToolMode(17);
						break;
					case KeyEvent.VK_W: {
						setAnimating(true);
						update(this);
						needsRepaint = true;
						break;
					}
					case KeyEvent.VK_X:
						setToolMode(2);
						break;
					case KeyEvent.VK_Y:
						// Y starts the flight when no thread runs, otherwise each press, repeats
						// included, adds 0.002 to the speed.
						setDefaultTool(18);
						if (animationThread == null) {
							startAnimation();
							break;
						}
						flightSpeed += 0.002;
						break;
					case KeyEvent.VK_Z:
						setToolMode(4);
						needsRepaint = true;
						break;
					case KeyEvent.VK_DELETE:
						setToolMode(14);
						return;
					default:
						return;
				}
			}
			// Any defaultFlags changes made by the toggles above are undone, so resetView returns
			// to the earlier options.
			defaultFlags = savedFlags;
			moveDirty = false;
			if (needsRepaint) {
				repaint();
			}
			return;
		}
	}

	public final boolean containsGeometry(DataSeries geometry) {
		if (geometry == null) {
			return false;
		}
		return sceneGraph.containsLayer(geometry);
	}

	private final void initBounds() {
		// Three lower and three upper bound controls are created disabled; setAxisBounds enables
		// them.
		if (lowerBounds == null) {
			lowerBounds = new AxisScale[3];
			lowerBounds[0] = new AxisScale(StringTable.getString(24355), this);
			lowerBounds[1] = new AxisScale(StringTable.getString(24356), this);
			lowerBounds[2] = new AxisScale(StringTable.getString(24357), this);
			int i = 0;
			do {
				lowerBounds[i].setEnabled(false);
			} while (++i < 3);
		}
		if (upperBounds == null) {
			upperBounds = new AxisScale[3];
			upperBounds[0] = new AxisScale(StringTable.getString(24358), this);
			upperBounds[1] = new AxisScale(StringTable.getString(24359), this);
			upperBounds[2] = new AxisScale(StringTable.getString(24360), this);
			int i = 0;
			do {
				upperBounds[i].setEnabled(false);
			} while (++i < 3);
		}
	}

	public final void setAxisBounds(int axis, double[] range) {
		// Only axes 0 to 2 exist; a null range disables both bounds and a range shorter than 2 is
		// ignored; {-1, 4} on axis 0 limits x to between -1 and 4.
		if (axis >= 0 && 2 >= axis) {
			if (range == null) {
				if (lowerBounds != null && lowerBounds[axis] != null) {
					lowerBounds[axis].setEnabled(false);
				}
				if (upperBounds != null && upperBounds[axis] != null) {
					upperBounds[axis].setEnabled(false);
				}
				return;
			}
			if (range.length < 2) {
				return;
			}
			initBounds();
			if (!lowerBounds[axis].enabled) {
				lowerBounds[axis].setEnabled(true);
			}
			lowerBounds[axis].setValue(range[0]);
			if (!upperBounds[axis].enabled) {
				upperBounds[axis].setEnabled(true);
			}
			upperBounds[axis].setValue(range[1]);
			return;
		}
	}

	public final double[] getAxisBounds(int axis) {
		if (axis >= 0 && 2 >= axis) {
			// Disabled bounds report NEGATIVE_INFINITY and Double.MAX_VALUE.
			double min = Double.NEGATIVE_INFINITY;
			double max = Double.MAX_VALUE;
			if (lowerBounds != null && lowerBounds[axis] != null && lowerBounds[axis].enabled) {
				min = lowerBounds[axis].getValue();
			}
			if (upperBounds != null && upperBounds[axis] != null && upperBounds[axis].enabled) {
				max = upperBounds[axis].getValue();
			}
			return new double[]{min, max};
		}
		return null;
	}

	public final void setBoundsClipping(boolean enabled) {
		setFlag(4294967296L, enabled);
		if (!enabled) {
			return;
		}
		initBounds();
	}

	/**
	 * Updates camera dependent helpers and notifies the camera listeners.
	 */
	public final void fireCameraEvent(int type) {
		// The helpers first take the secondary view's current transform without a reset.
		syncLocalTransforms(false);
		if (isShowAxes()) {
			updateAxesFrame();
		}
		if (isShowCamera()) {
			updateCameraBox();
			updateCameraInterestBox();
		}
		if (projection == null) {
			return;
		}
		if (cameraListeners != null && cameraListeners.size() != 0) {
			// Listeners receive a cursor with the camera, the mouse position and the world point
			// under it at the depth that picking uses.
			ChartCursor cursor = new ChartCursor(this, 3);
			cursor.projection = projection;
			cursor.setAnchor(mousePoint);
			Vector3[] ray = screenToRay(mousePoint.x, mousePoint.y,
					(int) (OrientationViewer.unitScale * OrientationViewer.depthScale));
			ray[0].setSize(3);
			cursor.setWorldPoint(ray[0]);
			Enumeration listeners = cameraListeners.elements();
			while (listeners.hasMoreElements()) {
				// 101 sets each listener's rotation and 102 rotates it; any other type stops the
				// loop before the first listener.
				if (type == 101) {
					((CubeView) listeners.nextElement()).setRotation(cursor);
					continue;
				}
				if (type != 102) {
					break;
				}
				((CubeView) listeners.nextElement()).rotate(cursor);
			}
		}
	}

	public final void addCameraListener(CubeView listener) {
		// A listener already registered is not added twice.
		if (cameraListeners == null) {
			cameraListeners = new Vector();
		} else if (hasCameraListener(listener)) {
			return;
		}
		cameraListeners.addElement(listener);
	}

	public final void setFitOnLoad(boolean enabled) {
		// viewFitted true blocks the first automatic fit, so enabling fit on load clears it.
		viewFitted = !enabled;
	}

	/**
	 * Copies the transformation of the secondary viewer to the selected geometry and the helper objects.
	 */
	private final void syncLocalTransforms(boolean reset) {
		boolean hasSecondary = getTransformMode() != 0;
		// With reset false the selected node takes the secondary view's current matrices; updates
		// are muted meanwhile so update(Object) on this display returns at once during the
		// geometry refresh.
		if (hasSecondary && !reset && selectedNode != null) {
			selectedNode.setTransform(secondaryView.viewMatrix);
			if (getTransformMode() == 2) {
				selectedNode.setProjectiveTransform(secondaryView.modelMatrix, secondaryView.modelInverse);
				selectedNode.setProjectionType(projectionType);
			}
			boolean enabled = updateEnabled;
			updateEnabled = false;
			selectedNode.getGeometry().update(null);
			updateEnabled = enabled;
		}
		// Helpers follow the transform in transform modes and lose it in camera mode.
		boolean local = hasSecondary;
		if (isShowFrame()) {
			applyLocalTransform((DataSeries) namedObjects.get("frame"), local);
		}
		if (isShowBoundingBox()) {
			applyLocalTransform((DataSeries) namedObjects.get("bndbox"), local);
		}
		if (isShowAxes()) {
			applyLocalTransform((DataSeries) namedObjects.get("axes frame"), local);
			applyLocalTransform((DataSeries) namedObjects.get("axes frame" + "_0"), local);
			applyLocalTransform((DataSeries) namedObjects.get("axes frame" + "_1"), local);
			applyLocalTransform((DataSeries) namedObjects.get("axes frame" + "_2"), local);
		}
	}

	public final boolean isAntiAliasing() {
		return hasFlag(64L);
	}

	public final SurfaceRenderer[] getNodes() {
		return sceneGraph.allElements();
	}

	public final void setActiveTool(int tool) {
		activeTool = tool;
		setToolMode(tool);
	}

	/**
	 * Returns the object hit by the ray under the given screen position, preferring the selected geometry.
	 */
	public final Object pickObject(int x, int y) {
		// The ray starts at the same depth that mousePressed and fireCameraEvent use.
		Vector3[] ray = screenToRay(x, y, (int) (OrientationViewer.unitScale * OrientationViewer.depthScale));
		Vector3 start = (Vector3) ray[0].clone();
		Vector3 direction = (Vector3) ray[1].clone();
		Vector3 localStart = new Vector3(3);
		Vector3 localDirection = new Vector3(3);
		Object picked = null;
		// The active selected geometry is tested first in its own local frame.
		if (selectedObject != null && selectedObject.isActive()) {
			toLocalCoordinates(selectedObject, start, direction);
			localStart.copy(start);
			localDirection.copy(direction);
			localDirection.normalize();
			picked = selectedObject.intersect(localStart, localDirection);
		}
		// Otherwise the other active user geometries are tried in order and the first hit is kept.
		if (picked == null) {
			DataSeries[] geometries = getGeometries();
			if (geometries != null) {
				for (int i = 0; i < geometries.length; i++) {
					if (geometries[i] != selectedObject && geometries[i].isActive()) {
						start.copy(ray[0]);
						direction.copy(ray[1]);
						toLocalCoordinates(geometries[i], start, direction);
						localStart.copy(start);
						localDirection.copy(direction);
						localDirection.normalize();
						Object hit;
						if ((hit = geometries[i].intersect(localStart, localDirection)) != null) {
							if (picked != null) {
								continue;
							}
							picked = hit;
						}
					}
				}
			}
		}
		if (picked == null) {
			ray[0].setSize(3);
			ray[1].setSize(3);
			ray[1].normalize();
			return null;
		}
		return picked;
	}

	public Scene3DCanvas(Applet applet, Frame hostFrame) {
		// Sets defaults, creates the perspective camera, colours, sliders and scene graph,
		// registers itself for key and mouse events, then switches each option to its start value.
		mousePoint = new Point();
		dragCoords = new double[2];
		viewHeight = -1;
		viewWidth = -1;
		canvasHeight = -1;
		canvasWidth = -1;
		hasTransparency = false;
		depthAutoEnabled = false;
		painting = false;
		dragStarted = false;
		moveDirty = false;
		timing = false;
		timingInterval = 2L;
		lastKeyPressed = -1;
		lastKeyReleased = -1;
		pixelScale = 1;
		defaultDepth = 0;
		tmpVector = new Vector3(3);
		firstDrag = true;
		flightDirection = new Vector3(3);
		pickHighlight = false;
		markersPreset = false;
		showMarkers = false;
		boxWasShown = false;
		tempBoxShown = false;
		flightSpeed = 0.01;
		// disable focus traversal keys where the runtime supports it
		Class[] types = {boolean.class};
		Object[] arguments = {new Boolean(false)};
		try {
			getClass().getMethod("setFocusTraversalKeysEnabled", types).invoke(this, arguments);
		} catch (SecurityException | IllegalArgumentException | NoSuchMethodException | InvocationTargetException
				| IllegalAccessException e) {}
		this.hostFrame = hostFrame;
		this.applet = applet;
		namedObjects = new Hashtable(3);
		projections = new Hashtable(4);
		addProjection("Perspective", new OrientationViewer(this, 0));
		foregroundColor = new ColorUtil(StringTable.getString(24252), this);
		backgroundColor = new ColorUtil(StringTable.getString(24253), this);
		boundsColor = Color.blue;
		boxLineWidth = 1.0;
		scaleVector = new Vector3(3);
		scaleVector.fill(1.0);
		defaultDepth = 0;
		depth = 0;
		lowerBounds = null;
		upperBounds = null;
		copyrightText = "\u00a9 1999-2003" + ", " + "JavaView";
		copyrightText = copyrightText + "-Lite";
		copyrightText = copyrightText + " v." + StringTable.getVersion();
		copyrightFont = StringTable.getFont(0);
		copyrightWidth = getFontMetrics(copyrightFont).stringWidth(copyrightText);
		infoFont = StringTable.getFont(1);
		sceneGraph = new Scene();
		delaySlider = new TickAxis(StringTable.getString(24254), this);
		heightSlider = new TickAxis(StringTable.getString(24255), this);
		// The size sliders run from 0 to 1024 in height and 0 to 1280 in width, starting from
		// defaultSize.
		heightSlider.setRange(0, 1024, 1, 10);
		heightSlider.setDefaultValue(defaultSize.height);
		heightSlider.reset();
		widthSlider = new TickAxis(StringTable.getString(24256), this);
		widthSlider.setRange(0, 1280, 1, 10);
		widthSlider.setDefaultValue(defaultSize.width);
		widthSlider.reset();
		setSpaceType(spaceType);
		// mouse and mouse motion events
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		addKeyListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		setForegroundColor(Color.black);
		if (!StringTable.standalone && this.applet != null && this.applet.getBackground() != null) {
			setBackgroundColor(this.applet.getBackground());
		} else {
			setBackgroundColor(new Color(225, 225, 225));
		}
		// Camera 0 must exist before the flags, since setters such as setAutoFit write to the
		// camera.
		selectProjection(0);
		// Both bit sets start empty and a combined mask sets a group of start bits at once; the
		// calls below adjust single options.
		flags = 0L;
		defaultFlags = 0L;
		setFlag(285220871L, true);
		setDepthCueing(true);
		setEdgeAura(false);
		setDepthSorting(true);
		fastInteraction = true;
		setDepthBuffer(false);
		needsDepth = false;
		setAnimating(false);
		setBackgroundImageEnabled(false);
		setFrameImageEnabled(false);
		backgroundImageFit = 3;
		frameImageFit = 2;
		setShowBoundingBox(false);
		setShowCopyright(false);
		setTitleVisible(false);
		setPerspectiveOption(true);
		setEditMode(false);
		setInfoEnabled(true);
		setShowFrame(false);
		setShowAxes(false);
		setShowGrid(false);
		setAntiAliasing(false);
		setFlag(33554432L, false);
		setDynamicMode(true);
		setAutoFit(false);
		setBoundsClipping(false);
		setScalingEnabled(false);
		// Since setFlag also writes defaultFlags, the options set above become the state that
		// resetView restores.
		reset();
	}

	/**
	 * Sets or clears the given flag bits in the current and in the default flags.
	 */
	public final void setFlag(long flag, boolean enabled) {
		if (enabled) {
			defaultFlags |= flag;
			flags |= flag;
			// Print bit 8 multiplies the combined matrix and the node print scale by printScale;
			// the early return skips the other branch for this mask.
			if ((flag & 8L) != 0L) {
				if (projection != null) {
					projection.combined.multScalar(printScale);
				}
				SurfaceRenderer.printScale = (int) printScale;
				return;
			}
			// Setting bit 2048 without bit 1 deactivates each active user geometry other than the
			// selected one.
			if ((flag & 1L) == 0L && (flag & 0x800L) != 0L) {
				SurfaceRenderer[] nodes = getUserNodes();
				if (nodes == null) {
					return;
				}
				for (int i = 0; i < nodes.length; i++) {
					if (nodes[i].isActive()) {
						DataSeries geometry = nodes[i].getGeometry();
						if (nodes[i] != selectedNode && !namedObjects.contains(geometry)) {
							nodes[i].setActive(false);
							geometry.setActive(false);
						}
					}
				}
				return;
			}
		} else {
			// The divide happens only when print mode was on, so clearing it twice does not shrink
			// the matrix.
			if (hasFlag(8L) && (flag & 8L) != 0L) {
				if (projection != null) {
					projection.combined.multScalar(1.0 / printScale);
				}
				SurfaceRenderer.printScale = 1;
			}
			defaultFlags &= ~flag;
			flags &= ~flag;
		}
	}

	public final boolean hasProjection(int index) {
		if (index >= 0 && OrientationViewer.viewNames.length > index) {
			if (projections.get(OrientationViewer.viewNames[index]) != null) {
				return true;
			}
			return false;
		}
		return false;
	}

	private final boolean validateSize() {
		// Offscreen mode skips sizing; a zero-size component cannot paint and returns false.
		if (isOffscreenMode()) {
			return true;
		}
		Dimension size = getSize();
		if (size.width != 0 && size.height != 0) {
			// An unchanged size with an existing back image needs nothing.
			if (backImage != null && size.width == viewWidth && size.height == viewHeight) {
				return true;
			}
			// The very first size becomes the static defaultSize shared by all displays.
			if (viewHeight == -1) {
				defaultSize = size;
			}
			viewHeight = size.height;
			viewWidth = size.width;
			heightSlider.setValue(size.height);
			widthSlider.setValue(size.width);
			// The size sliders can drive the size only inside a viewer frame.
			boolean inViewerFrame = getViewerFrame() != null;
			heightSlider.setEnabled(inViewerFrame);
			widthSlider.setEnabled(inViewerFrame);
			// Cameras, canvas buffers and pixel image follow in that order, as each step reads the
			// previous one's result.
			syncViewportSize();
			updateCanvasSize();
			updatePixelImage();
			return true;
		}
		return false;
	}

	/**
	 * Draws the image centered, shrunk to fit, stretched or tiled depending on the fit mode.
	 */
	public static void drawImageFitted(Graphics graphics, Image image, int fit, int width, int height, double scale) {
		// Sizes are scaled and rounded to whole pixels.
		int areaWidth = (int) (scale * width + 0.5);
		int areaHeight = (int) (scale * height + 0.5);
		int imageWidth = (int) (scale * image.getWidth(null) + 0.5);
		int imageHeight = (int) (scale * image.getHeight(null) + 0.5);
		switch (fit) {
			case 0: {
				graphics.drawImage(image, areaWidth - imageWidth >> 1, areaHeight - imageHeight >> 1, imageWidth, imageHeight, null);
				return;
			}
			case 1: {
				// Fit 1 shrinks by the larger ratio only; a 400 by 100 image in a 200 by 200 area
				// has ratio 2 and is drawn 200 by 50, centred.
				double max = Math.max((double) imageWidth / areaWidth, (double) imageHeight / areaHeight);
				if (max > 1.0) {
					imageWidth = (int) (imageWidth / max);
					imageHeight = (int) (imageHeight / max);
				}
				graphics.drawImage(image, areaWidth - imageWidth >> 1, areaHeight - imageHeight >> 1, imageWidth, imageHeight, null);
				return;
			}
			case 2: {
				graphics.drawImage(image, 0, 0, areaWidth, areaHeight, null);
				return;
			}
			case 3: {
				// Tiling draws one extra column and row so partial tiles reach the edges; a 250
				// wide area with 100 wide tiles gives 3 columns.
				int columns = 1 + areaWidth / imageWidth;
				int rows = 1 + areaHeight / imageHeight;
				for (int row = 0; row < rows; row++) {
					for (int column = 0; column < columns; column++) {
						graphics.drawImage(image, column * imageWidth, row * imageHeight, imageWidth, imageHeight, null);
					}
				}
				return;
			}
			default:
				return;
		}
	}

	private final void updateFonts() {
		// Fonts scale with pixelScale so text keeps its size after the anti-aliasing downsample.
		Font font = StringTable.getFont(0);
		copyrightFont = new Font(font.getName(), font.getStyle(), font.getSize() * pixelScale);
		copyrightWidth = getFontMetrics(copyrightFont).stringWidth(copyrightText);
		if (title != null) {
			Font baseTitleFont = StringTable.getFont(4);
			titleFont = new Font(baseTitleFont.getName(), baseTitleFont.getStyle(), baseTitleFont.getSize() * pixelScale);
			titleWidth = getFontMetrics(titleFont).stringWidth(title);
		}
		Font baseInfoFont = StringTable.getFont(1);
		infoFont = new Font(baseInfoFont.getName(), baseInfoFont.getStyle(), baseInfoFont.getSize() * pixelScale);
	}

	public final void setFrameImage(Image image) {
		frameImage = image;
	}

	public final Image getFrameImage() {
		return frameImage;
	}

	public final void setFrameImageEnabled(boolean enabled) {
		// Enabling loads the frame image only if none is held, using the default path when none is
		// set.
		if (enabled == isFrameImageEnabled()) {
			return;
		}
		setFlag(67108864L, enabled);
		if (enabled) {
			if (frameImage != null) {
				return;
			}
			if (frameImagePath == null) {
				setFrameImagePath(defaultFrameImagePath);
				return;
			}
			if (frameImage == null) {
				Image image = loadImage(this, frameImagePath);
				if (image == null) {
					return;
				}
				frameImage = image;
			}
		}
	}

	public final boolean isFrameImageEnabled() {
		return hasFlag(67108864L);
	}

	public final void startAnimation() {
		// A new thread starts only when none is recorded.
		if (animationThread == null) {
			animationThread = new Thread(this, "JavaView" + ": " + StringTable.getString(12014));
			animationThread.setPriority(Thread.NORM_PRIORITY);
			animationThread.start();
		}
	}

	private final boolean detachGeometry(DataSeries geometry) {
		// A null geometry counts as removed; one not in the scene returns false.
		if (geometry == null) {
			return true;
		}
		if (!containsGeometry(geometry)) {
			return false;
		}
		geometry.removeDisplay(this);
		SurfaceRenderer node = sceneGraph.findByLayer(geometry);
		// removeElement returns the node to select next. The selection changes only if that node
		// differs from the current one.
		SurfaceRenderer next = sceneGraph.removeElement(node);
		// Listeners hear only of removed geometries that are not helpers.
		if (geometryListeners != null && !namedObjects.contains(geometry)) {
			Enumeration listeners = geometryListeners.elements();
			while (listeners.hasMoreElements()) {
				((ShapeListener) listeners.nextElement()).onRemoveSeries(geometry);
			}
		}
		if (selectedNode != next) {
			if (next != null && next.getGeometry() != null) {
				selectGeometry(next.getGeometry());
			} else {
				selectGeometry(null);
			}
		}
		updateDepthState();
		return true;
	}

	public final boolean isDynamicMode() {
		return hasFlag(65536L);
	}

	public final boolean isObjectMode() {
		return objectMode;
	}

	/**
	 * Applies the given flag set to the display.
	 */
	public final void reset(long settings) {
		// Each option is set from its bit in settings; the camera is chosen early so later setters
		// reach it, and it is reset last.
		if (animationThread != null) {
			animationThread = null;
		}
		setForegroundColor(foreColor);
		setBackgroundColor(backColor);
		depth = defaultDepth;
		setAutoFit((settings & 0x400000000L) != 0L);
		setBoundsClipping((settings & 0x100000000L) != 0L);
		selectProjection(projectionIndex);
		setFlag(1L, (settings & 1L) != 0L);
		setFlag(2L, (settings & 2L) != 0L);
		setFlag(4L, (settings & 4L) != 0L);
		setFlag(8192L, (settings & 0x2000L) != 0L);
		setFlag(16L, (settings & 0x10L) != 0L);
		setFlag(256L, (settings & 0x100L) != 0L);
		setFlag(1073741824L, (settings & 0x40000000L) != 0L);
		setAnimating((settings & 0x40000L) != 0L);
		setAntiAliasing((settings & 0x40L) != 0L);
		setShowAxes((settings & 0x400L) != 0L);
		// Hiding the axes also drops the axes frame, so showing them later creates a new one.
		if ((settings & 0x400L) == 0L) {
			setAxesFrame(null);
		}
		setShowBoundingBox((settings & 0x80L) != 0L);
		setScalingEnabled((settings & 0x200000000L) != 0L);
		setBackgroundImageEnabled((settings & 0x20L) != 0L);
		setFrameImageEnabled((settings & 0x4000000L) != 0L);
		setShowCamera((settings & 0x800000000L) != 0L);
		setShowCopyright((settings & 0x80000L) != 0L);
		setPerspectiveOption((settings & 0x400000L) != 0L);
		setDoubleBuffering((settings & 0x1000000L) != 0L);
		setEditMode((settings & 0x200000L) != 0L);
		setInfoEnabled((settings & 0x100000L) != 0L);
		setShowFrame((settings & 0x200L) != 0L);
		setShowGrid((settings & 0x8000L) != 0L);
		setShowCameraInterest((settings & 0x1000000000L) != 0L);
		setVertexPicking((settings & 0x1000L) != 0L);
		setPickHighlight(false);
		setDynamicMode((settings & 0x10000L) != 0L);
		setTitleVisible((settings & 0x80000000L) != 0L);
		setDepthBuffer((settings & 0x20000L) != 0L);
		setDepthCueing((settings & 0x2000000000L) != 0L);
		setEdgeAura((settings & 0x4000000000L) != 0L);
		setDepthSorting((settings & 0x8000000000L) != 0L);
		setActiveTool(defaultTool);
		projection.reset();
		projection.update(projection);
	}

	public final void reset() {
		// Resets interaction state, transform mode and the delay slider (0 to 100, default 40)
		// without touching the flags.
		applicationFlag = false;
		dragStarted = false;
		updateEnabled = true;
		setTransformMode(0);
		pickedVertex = -1;
		pickedScreenPoint.setIndices(0, 0, 0);
		delaySlider.setRange(0, 100, 1, 5);
		delaySlider.setDefaultValue(40);
		delaySlider.setEnabled(false);
		delaySlider.reset();
		backgroundImageFit = 3;
		frameImageFit = 2;
	}

	public final void setObjectMode(boolean enabled) {
		// Object mode moves the selected object through transform mode 1.
		objectMode = enabled;
		if (objectMode) {
			setTransformMode(1);
		} else {
			setTransformMode(0);
		}
		if (projection != null) {
			projection.update(projection);
		}
	}

	public static Image loadImage(Component component, String path) {
		// Loads the image and waits for it; in standalone runs a relative path that fails is
		// retried under the code base, and null means neither loaded.
		if (path == null) {
			return null;
		}
		Image image = Scene.loadImage(path);
		boolean loaded = Scene.waitForImage(component, image);
		if (!loaded && StringTable.standalone) {
			image = Scene.loadImage(StringTable.codeBase + path);
			loaded = Scene.waitForImage(component, image);
		}
		if (!loaded) {
			return null;
		}
		return image;
	}

	public final void updateCameraInterestBox() {
		if (projection == null) {
			return;
		}
		Mesh box = cameraInterestBox;
		if (box == null) {
			return;
		}
		// The interest marker is a cross with arms half a tenth of the eye distance long, 0.5 for
		// unitScale 10.
		double size = 0.5 * OrientationViewer.unitScale / 10.0;
		Vector3 interest = projection.getTranslation();
		// Vertex 0 sits at the interest point and 1 to 6 at minus and plus size along x, y and z.
		box.setVertex(0, interest);
		box.getVertex(1).add(interest, new Vector3(-size, 0.0, 0.0));
		box.getVertex(2).add(interest, new Vector3(size, 0.0, 0.0));
		box.getVertex(3).add(interest, new Vector3(0.0, -size, 0.0));
		box.getVertex(4).add(interest, new Vector3(0.0, size, 0.0));
		box.getVertex(5).add(interest, new Vector3(0.0, 0.0, -size));
		box.getVertex(6).add(interest, new Vector3(0.0, 0.0, size));
		if (sceneGraph != null) {
			SurfaceRenderer node = sceneGraph.findByLayer(box);
			if (node != null) {
				if (!isMultiView()) {
					node.update(box);
					return;
				}
				box.update(box);
			}
		}
	}

	public final Frame getHostFrame() {
		return hostFrame;
	}

	public final void setShowFrame(boolean show) {
		// Shows the coordinate frame helper with labelled axis ends and arrows, pinned at screen
		// position (100, 100) and not selectable.
		if (show == isShowFrame()) {
			return;
		}
		setFlag(512L, show);
		if (show) {
			if (!namedObjects.containsKey("frame")) {
				frameMesh = new Mesh();
				frameMesh.setName(StringTable.getString(15022));
				frameMesh.showVertexLabels = true;
				frameMesh.setPointsVisible(true);
				frameMesh.setLinesVisible(true);
				frameMesh.useVertexColors = false;
				frameMesh.arrowAtEnd = true;
				frameMesh.setPointThickness(1.0);
				frameMesh.setPointColor(Color.black);
				updateFrameMesh(spaceDimension, spaceType, projectionType);
				namedObjects.put("frame", frameMesh);
				addGeometry(frameMesh, 1, true);
				SurfaceRenderer node = sceneGraph.findByLayer(frameMesh);
				node.selectable = false;
				if (node.position == null) {
					node.position = new int[2];
				}
				node.position[0] = 100;
				node.position[1] = 100;
				syncLocalTransforms(true);
			}
		} else if (namedObjects.containsKey("frame")) {
			removeGeometry((DataSeries) namedObjects.get("frame"));
			namedObjects.remove("frame");
			frameMesh = null;
		}
		update(this);
	}

	public final boolean isShowFrame() {
		return hasFlag(512L);
	}

	public final boolean getApplicationFlag() {
		return applicationFlag;
	}

	private final void setPickHighlight(boolean enabled) {
		// The highlight changes only when StringTable.edition is 0.
		if (pickHighlight == enabled) {
			return;
		}
		if (StringTable.edition != 0) {
			return;
		}
		pickHighlight = enabled;
	}

	/**
	 * Maps a pixel position to coordinates relative to the center of the smaller side.
	 */
	public static void toNormalizedCoordinates(double[] coords, int x, int y, int width, int height) {
		double px = x + 0.5;
		// y is flipped so up is positive, and +0.5 uses pixel centres.
		double py = height - 1.0 - y - 0.5;
		double size = Math.min(width, height);
		if (size < 1e-10) {
			coords[1] = 0.0;
			coords[0] = 0.0;
			return;
		}
		// Scaled by the smaller side and shifted; a 3 by 3 view at (1, 1) gives about (0.83,
		// -0.17).
		coords[0] = 2.0 / (size - 1.0) * px - (width - 1.0) / size;
		coords[1] = 2.0 / (size - 1.0) * py - (height - 1.0) / size;
	}

	public final void paintScene(Graphics graphics) {
		// Draws one frame in canvas pixels, counted in frameCount for the timing in run.
		frameCount++;
		if (!hasFlag(1L)) {
			return;
		}
		boolean printing = hasFlag(8L);
		int scale = 1;
		// While printing, text positions are multiplied by printScale to match the scaled matrix.
		if (printing) {
			scale = (int) printScale;
		}
		// Flag 8192 enables the background; flag 2 fills it with the background colour except when
		// printing.
		if (hasFlag(8192L)) {
			if (hasFlag(2L) && !printing) {
				graphics.setColor(backgroundColor.getColor());
				graphics.fillRect(0, 0, canvasWidth, canvasHeight);
				graphics.setColor(foregroundColor.getColor());
			}
			if (isBackgroundImageEnabled() && backgroundImage != null) {
				drawImageFitted(graphics, backgroundImage, backgroundImageFit, viewWidth, viewHeight, pixelScale);
			}
		}
		// The depth path clears the buffer and starts an image before the scene draws, then
		// paintImage composites it.
		if (isDepthBuffer() || fastInteraction && depthEnabled) {
			clearDepthBuffer();
			sceneGraph.initImage(canvasWidth, canvasHeight, this, hasTransparency);
		}
		synchronized (sceneGraph) {
			// Without a selected node no scene is drawn.
			if (sceneGraph != null && selectedNode != null) {
				sceneGraph.draw(graphics, this);
			}
		}
		if (isDepthBuffer() || fastInteraction && depthEnabled) {
			sceneGraph.paintImage(graphics, this);
		}
		if (hasFlag(256L) && !printing) {
			drawCursorInfo(graphics, mousePoint.x * pixelScale, mousePoint.y * pixelScale);
		}
		graphics.setColor(foregroundColor.getColor());
		// Rectangle tools show the drag rectangle while the button is down.
		if ((toolMode == 9 || toolMode == 12 || toolMode == 10 || toolMode == 11 || toolMode == 2) && dragging) {
			drawRectangle(graphics, toRectangle(dragRect.data));
		}
		if (hasFlag(16L) && !printing) {
			drawCross(graphics, 2 * pixelScale, mousePoint.x * pixelScale, mousePoint.y * pixelScale);
		}
		if (isFrameImageEnabled() && frameImage != null) {
			drawImageFitted(graphics, frameImage, frameImageFit, viewWidth, viewHeight, pixelScale);
		}
		// The temporary bounding box lasts one paint.
		if (tempBoxShown) {
			showTemporaryBox(false);
		}
		if (isTitleVisible() && title != null) {
			graphics.setFont(titleFont);
			graphics.setColor(Color.black);
			graphics.drawString(title, scale * (canvasWidth - titleWidth) / 2, scale * (15 * pixelScale));
		}
		if (isShowCopyright()) {
			graphics.setFont(copyrightFont);
			graphics.setColor(Color.black);
			graphics.drawString(copyrightText, scale * (canvasWidth - copyrightWidth) / 2, scale * (canvasHeight - 10 * pixelScale));
		}
		if (registrationMessage != null) {
			graphics.setFont(copyrightFont);
			graphics.setColor(Color.red);
			graphics.drawString(registrationMessage, scale * (15 * pixelScale), scale * (30 * pixelScale));
			graphics.drawString("register at www.viewer.example", scale * (15 * pixelScale), scale * (45 * pixelScale));
		}
		if (hasFlag(4L) && !printing) {
			OverlayCanvas.drawFrame(graphics, 2, new Rectangle(0, 0, canvasWidth, canvasHeight));
		}
		if (hasFlag(536870912L) && !printing) {
			OverlayCanvas.drawFrame(graphics, 1, new Rectangle(0, 0, canvasWidth, canvasHeight), Color.red);
		}
	}

	public final void setBackgroundColor(Color color) {
		backColor = color;
		backgroundColor.setColor(color);
		super.setBackground(color);
	}

	public final Color getBackgroundColor() {
		return backgroundColor.getColor();
	}

	public final boolean setSelectedLight(Curve light) {
		// Only a light in the table, or null, can be selected.
		if (light != null && !containsLight(light)) {
			return false;
		}
		selectedLight = light;
		return true;
	}

	/**
	 * Resizes the enclosing viewer frame so that the canvas gets the given size.
	 */
	public final void setViewSize(int width, int height) {
		if (height >= 0 && width >= 0) {
			// Resizes only a viewer frame; other containers keep their size.
			Frame frame = getViewerFrame();
			if (frame == null) {
				return;
			}
			Dimension size = frame.getSize();
			int extraWidth;
			int extraHeight;
			// The frame's extra size is its size minus the current view, or its insets before the
			// first layout; a 420 by 390 frame around a 400 by 350 view, set to 300 by 300,
			// becomes 320 by 340.
			if (viewWidth >= 0 && viewHeight >= 0) {
				extraWidth = size.width - viewWidth;
				extraHeight = size.height - viewHeight;
			} else {
				Insets insets = frame.getInsets();
				extraWidth = insets.left + insets.right;
				extraHeight = insets.top + insets.bottom;
			}
			frame.setSize(extraWidth + width, extraHeight + height);
			validateSize();
			frame.validate();
			return;
		}
	}

	public final void mouseReleased(MouseEvent event) {
		dragging = false;
		// restore the rendering quality switched off while dragging
		if (fastInteraction && (isDepthBuffer() != depthEnabled || isAntiAliasing() != antiAliasEnabled)) {
			if (antiAliasEnabled) {
				setAntiAliasing(true);
			}
			repaint();
		}
		if (event.isPopupTrigger()) {
			showPopupMenu(event);
			return;
		}
		int x = event.getX();
		int y = event.getY();
		dragRect.data[2] = x;
		dragRect.data[3] = y;
		mousePoint.x = x;
		mousePoint.y = y;
		// A release within 2 pixels of the press is a click, which does not restart the spin.
		if (Math.abs(x - pressX) <= 2 && Math.abs(y - pressY) <= 2) {
			moveDirty = false;
		}
		releaseX = x;
		releaseY = y;
		// Tools 6 and 8 end without further work.
		if (toolMode == 6) {
			moveDirty = false;
			return;
		}
		if (toolMode == 8) {
			moveDirty = false;
			return;
		}
		if (toolMode == 5) {
			// Tool 5 clears the drag flag of the moved vertex.
			if (selectedNode != null && pickedVertex > -1) {
				selectedNode.clearVertexFlag(pickedVertex, 10);
				if (selectedObject != null) {
					selectedObject.update(selectedObject);
				}
			}
			moveDirty = false;
			return;
		}
		// Tool 14 deletes the geometry that the pick at the release point returned.
		if (toolMode == 14) {
			Object picked = pickObject(x, y);
			if (picked == null) {
				return;
			}
			DataSeries geometry = null;
			// The pick hands back the geometry that the ray hit.
			if (picked instanceof DataSeries) {
				geometry = (DataSeries) picked;
			}
			if (geometry == null) {
				return;
			}
			removeGeometry(geometry);
			update(this);
			return;
		}
		// Tool 9 marks the vertex under a click or all vertices in the dragged rectangle with flag
		// 1; dragRect is zeroed for the next drag.
		if (toolMode == 9) {
			if (selectedNode != null) {
				if (dragRect.data[0] == dragRect.data[2] && dragRect.data[1] == dragRect.data[3]) {
					selectedNode.pickVertex(pickRectangle(x, y), 1);
				} else {
					selectedNode.markVertices(toRectangle(dragRect.data), 1);
				}
			}
			if (selectedObject != null) {
				selectedObject.update(selectedObject);
			}
			moveDirty = false;
			repaint();
			dragRect.fill(0);
			return;
		}
		// Tool 10 marks elements in the rectangle, or picks a vertex on a click.
		if (toolMode == 10) {
			if (selectedNode != null) {
				if (dragRect.data[0] == dragRect.data[2] && dragRect.data[1] == dragRect.data[3]) {
					selectedNode.pickVertex(pickRectangle(x, y), 1);
				} else {
					selectedNode.markElements(toRectangle(dragRect.data));
				}
			}
			if (selectedObject != null) {
				selectedObject.update(selectedObject);
			}
			moveDirty = false;
			repaint();
			dragRect.fill(0);
			return;
		}
		// Tool 11 marks the edges in the rectangle.
		if (toolMode == 11) {
			if (selectedNode != null) {
				selectedNode.markEdges(toRectangle(dragRect.data));
			}
			if (selectedObject != null) {
				selectedObject.update(selectedObject);
			}
			moveDirty = false;
			repaint();
			dragRect.fill(0);
			return;
		}
		if (toolMode == 2) {
			// zoom into the dragged rectangle
			moveDirty = false;
			// Corners 0 and 2 are opposite corners at depth 0, so their distance is the
			// rectangle's diagonal in world units.
			Vector3[] corners = rectToRays(dragRect);
			Vector3 center = Vector3.linearCombination(0.5, corners[0], 0.5, corners[2]);
			double size = Vector3.dist(corners[0], corners[2]);
			// A near-zero rectangle only recentres the camera.
			if (size < 0.0001) {
				if (pickedObject != null) {
					center.copy(null);
				}
				projection.setTranslation(center);
				projection.update(projection);
				repaint();
				return;
			}
			// The interest moves to the rectangle centre; a perspective camera looks along the
			// centre ray with zoom twice the diagonal, a parallel one zooms to the diagonal.
			projection.setTranslation(corners[5]);
			if (projection.getScale() != 0.0) {
				projection.setViewDirection(corners[4]);
				projection.setZoom(size * 2.0);
			} else {
				projection.setZoom(size);
			}
			if (getTransformMode() != 0) {
				secondaryView.setStartMatrices(projection.modelView, projection.modelViewInv);
			}
			projection.update(projection);
			// Type 103 refreshes the helpers but calls no camera listener.
			fireCameraEvent(103);
			repaint();
			dragRect.fill(0);
			return;
		}
		// Tool 12 clears the marking, hover and drag flags of a clicked vertex, or unmarks all
		// vertices in the rectangle.
		if (toolMode == 12) {
			if (selectedNode != null) {
				if (dragRect.data[0] == dragRect.data[2] && dragRect.data[1] == dragRect.data[3]) {
					int vertex = selectedNode.pickVertex(pickRectangle(x, y), 1);
					if (vertex != -1) {
						selectedNode.clearVertexFlag(vertex, 1);
						selectedNode.clearVertexFlag(vertex, 11);
						selectedNode.clearVertexFlag(vertex, 10);
					}
				} else {
					selectedNode.unmarkVertices(toRectangle(dragRect.data));
				}
			}
			if (selectedObject != null) {
				selectedObject.update(selectedObject);
			}
			moveDirty = false;
			repaint();
			dragRect.fill(0);
		}
	}

	public static void drawRectangle(Graphics graphics, Rectangle rectangle) {
		if (rectangle == null) {
			return;
		}
		// The right and bottom edges land at x + width and y + height, one pixel further than
		// fillRect would cover.
		int right = rectangle.x + rectangle.width;
		int bottom = rectangle.y + rectangle.height;
		graphics.drawLine(rectangle.x, rectangle.y, right, rectangle.y);
		graphics.drawLine(right, rectangle.y, right, bottom);
		graphics.drawLine(right, bottom, rectangle.x, bottom);
		graphics.drawLine(rectangle.x, bottom, rectangle.x, rectangle.y);
	}

	public final boolean isAutoFit() {
		// Auto fit is read back from the camera, where setAutoFit stores it.
		return projection.needsRedraw;
	}
}
