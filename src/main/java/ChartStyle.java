import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;

public class ChartStyle extends ArrayUtil
{
	public void loadFrom(ChartComponent chart)
	{
		if (chart == null)
		{
			return;
		}
		setFlagOption(reversed,(chart.isAntiAliasing()));
		setFlagOption(modified,(chart.isAnimating()));
		setFlagOption(ghost,(chart.isShowAxes()));
		background = (chart.getBackgroundColor());
		setFlagOption(loaded,(chart.isBackgroundImageEnabled()));
		colorScheme = (chart.getBackgroundImageFit());
		title = (chart.getBackgroundImagePath());
		backgroundImage = (chart.getBackgroundImage());
		setFlagOption(animate,(chart.isShowBoundingBox()));
		setFlagOption(snap,(chart.hasFlag(4L)));
		setFlagOption(closed,(chart.isShowCamera()));
		setFlagOption(toggle,(chart.hasFlag(16384L)));
		setFlagOption(caption,(chart.isBoundsClipping()));
		setFlagOption(caps,(chart.isShowCopyright()));
		setFlagOption(changed,(chart.hasFlag(16L)));
		setFlagOption(dashed,(chart.isDepthCueing()));
		setFlagOption(ready,(chart.isObjectMode()));
		setFlagOption(border,(chart.isDoubleBuffering()));
		setFlagOption(keep,(chart.hasFlag(1L)));
		setFlagOption(fill,(chart.isEdgeAura()));
		foreground = (chart.getForegroundColor());
		setFlagOption(axis,(chart.isFrameImageEnabled()));
		layoutMode = (chart.getFrameImageFit());
		captionText = (chart.getFrameImagePath());
		foregroundImage = (chart.getFrameImage());
		setFlagOption (split,(chart.isShowFrame()));
		setFlagOption(data,(chart.hasFlag(256L)));
		setFlagOption(empty,(chart.getApplicationFlag()));
		setFlagOption(info,(chart.isMagnet()));
		setFlagOption(stats,(chart.hasFlag(2048L)));
		setFlagOption(shadeIntersect,(chart.isDepthSorting()));
		setFlagOption(intersect,(chart.isTitleVisible()));
		setFlagOption(frozen,(chart.isShowGrid()));
		setFlagOption(solo,(chart.isDepthBuffer()));
		pageIndex = (chart.getToolMode());
		gridCount = (chart.getTransformMode());
		highlight = (chart.getBoundsColor());
		scaleFactor = (chart.getBoxLineWidth());
		viewVector = (chart.getViewVector());
		rangeIndex = chart.getDepth();
		for (int i = 0; i < 3; i += 1)
		{
			setRange(i, chart.getAxisBounds(i));
		}
		OrientationViewer [] cameras = chart.getProjections();
		// Resizing the series arrays first means the per-index setters below never grow them one
		// element at a time.
		int numCameras = cameras.length;
		setSeriesCount(numCameras);
		for (int i = 0; i < numCameras; i += 1)
		{
			setSeriesName(i, cameras[i].getName());
			setSeriesId(i, cameras[i].getViewPlane());
			appendSeriesFill(i, cameras[i].getPanVector());
			appendSeriesLine(i, cameras[i].getTranslation());
			setSeriesMinimum(i, cameras[i].getScale());
			setSeriesWeight(i, cameras[i].computeAngle());
			setSeriesOutline(i, cameras[i].isNeedsRedraw());
			setSeriesScale(i, cameras[i].getMaxLimit());
			setSeriesOffset(i, cameras[i].getMinLimit());
		}
		OrientationViewer current = chart.getProjection();
		if (current != null)
		{
			// tickCount is left unchanged when no shape is selected, so a value from an earlier
			// load survives.
			tickCount = (current.getViewPlane());
		}
		lightingMode = chart.getLightingMode();
		Curve [] lights = chart.getLights();
		Curve currentLight = chart.getSelectedLight();
		int numLights = lights == null ? 0 : lights.length;
		setNodeCount(numLights);
		for (int i = 0; i < numLights; i += 1)
		{
			setNodeName(i, lights[i].getName());
			setNodeFill(i, lights[i].getPosition());
			setNodeStroke(i, lights[i].getTarget());
			setNodeColor(i, lights[i].getColor());
			setNodeId(i, lights[i].getIndex());
			setNodeRounded(i, lights[i].isLit());
			setNodeDashed(i, lights[i].isActive());
			setNodeAlpha(i, lights[i].getAmbient());
			setLightTilt(i, lights[i].getTilt());
			setLightSpread(i, lights[i].getSpread());
			setNodeSize(i, lights[i].getIntensity());
			setLightRadius(i, lights[i].getRadius());
			// Selection is matched by reference, not by id; if no shape is the selected one,
			// selectedNode keeps whatever value it had before.
			if (lights[i] == currentLight)
			{
				selectedNode = i;
			}
		}
		Component frame = chart.getHostFrame();
		if (frame != null)
		{
			origin = (frame.getLocation());
		}
		else
		{
			origin = (null);
		}
		size = (chart.getSize());
		name = (chart.getName());
		// Only a Scene3DCanvas has an axes frame, as saveTo checks with instanceof too.
		if (!(chart instanceof Scene3DCanvas))
		{
			model = null;
			return;
		}
		Scene3DCanvas scene = (Scene3DCanvas)chart;
		model = (scene.getAxesFrame());
		if (model != null)
		{
			CubeView cube = model;
			labels = (cube.getLabels());
			faceEnabled = cube.faceEnabled;
			setAxisMode(cube.viewMode);
			setFlagOption(autoscale,(cube.autoScale));
			setFlagOption(selected,(cube.highlighted));
			setFlagOption(visible,(cube.visible));
			setPointCount(cube.planeCount);
			PlotChart [] planes = cube.planes;
			if (planes != null)
			{
				// Loops to pointCount, which setPointCount just set from cube.planeCount, so the
				// planes array must hold at least that many entries.
				for (int i = 0; i < pointCount; i += 1)
				{
					setPointName(i, planes[i].getTitle());
					setVisibleFlag(i, planes[i].showTitle);
					setEnabledFlag(i, planes[i].showLabels2);
					setLineWidth(i, planes[i].logScale ? 0 : 1);
					setPointColor(i, planes[i].axisColor2);
					setPointValue(i, planes[i].markerSize);
					setBoldFlag (i, planes[i].showMajorGrid);
					setItalicFlag (i, planes[i].showMinorGrid);
					setUnderlineFlag(i, planes[i].majorTicks);
					setStrikeFlag(i, planes[i].minorTicks);
					setLockedFlag(i, planes[i].isActive());
				}
			}
		}
	}
	public void saveTo(ChartComponent chart)
	{
		if (chart == null)
		{
			return;
		}
		// Flag 1 (painting) is switched off first and switched back on as the last step, so
		// nothing is painted while the changes in between land.
		chart.setFlag(1,false);
		// Updates stay off while the cameras are rebuilt and are switched on again once the
		// series loop has run.
		chart.setUpdateEnabled(false);
		if (highlight != null)
		{
			chart.setBoundsColor(highlight);
		}
		chart.setBoxLineWidth(scaleFactor);
		chart.setViewVector(viewVector);
		chart.setAntiAliasing((hasOption(reversed)));
		chart.setAnimating((hasOption(modified)));
		if (background != null)
		{
			chart.setBackgroundColor(background);
		}
		chart.setBackgroundImageFit(colorScheme);
		chart.setBackgroundImagePath(title);
		chart.setBackgroundImage(backgroundImage);
		chart.setBackgroundImageEnabled(hasOption(loaded));
		// Each setFlag mask here matches the hasFlag mask read into the same flag in loadFrom: 4
		// for snap, 16384 for toggle, 16 for changed, 1 for keep, 256 for data, 2048 for stats.
		chart.setFlag(4L,(hasOption(snap)));
		chart.setShowCamera((hasOption(closed)));
		chart.setFlag(16384L,(hasOption(toggle)));
		chart.setBoundsClipping((hasOption(caption)));
		chart.setShowCopyright((hasOption(caps)));
		chart.setFlag(16L,(hasOption(changed)));
		chart.setDepthCueing((hasOption(dashed)));
		chart.setObjectMode((hasOption(ready)));
		chart.setDoubleBuffering((hasOption(border)));
		chart.setFlag(1L,(hasOption(keep)));
		chart.setEdgeAura((hasOption(fill)));
		if (foreground != null)
		{
			chart.setForegroundColor(foreground);
		}
		chart.setFrameImageFit(layoutMode);
		chart.setFrameImagePath(captionText);
		chart.setFrameImage(foregroundImage);
		chart.setFrameImageEnabled(hasOption(axis));
		chart.setFlag(256L,hasOption(data));
		chart.setApplicationFlag((hasOption(empty)));
		chart.setMagnet((hasOption(info)));
		chart.setFlag(2048L,(hasOption(stats)));
		chart.setDepthSorting((hasOption(shadeIntersect)));
		chart.setTitleVisible((hasOption(intersect)));
		chart.setDepthBuffer((hasOption(solo)));
		chart.setShowCamera((hasOption(closed)));
		chart.setBoundsClipping((hasOption(caption)));
		chart.setDefaultTool(pageIndex);
		chart.setTransformMode(gridCount);
		chart.setDepth(rangeIndex);
		for (int i = 0; i < 3; i += 1)
		{
			chart.setAxisBounds(i, getRange(i));
		}
		// The fit on load is only ever switched off here, and only when both overlaid and scaled
		// are clear, so the stored cameras stay; it is never switched back on.
		if (!hasOption(overlaid) && !hasOption(scaled))
		{
			chart.setFitOnLoad(false);
		}
		for (int i = 0; i < seriesCount; i += 1)
		{
			// A camera id that the chart does not have yet is selected first, which creates it,
			// before getProjection looks the camera up by that id.
			if (!chart.hasProjection(cameraProjections[i]))
			{
				chart.selectProjection(cameraProjections[i]);
			}
			OrientationViewer curve = chart.getProjection(cameraProjections[i]);
			if (cameraNames[i] != null)
			{
				curve.setName(cameraNames[i]);
			}
			curve.setTranslation(seriesLines[i]);
			curve.rotateBy(seriesFills[i]);
			curve.setScale(cameraFieldsOfView[i]);
			curve.setRotationAngle(cameraRolls[i]);
			curve.setNeedsRedraw(cameraClipping[i]);
			curve.setMaxLimit(cameraNear[i]);
			curve.setMinLimit(cameraFar[i]);
			// The curve is passed to its own update only after all of its fields are set, so the
			// notification sees the final state.
			curve.update(curve);
		}
		chart.selectProjection(tickCount);
		chart.setUpdateEnabled(true);
		chart.setShowBoundingBox(hasOption(animate));
		chart.setShowFrame((hasOption(split)));
		chart.setShowGrid((hasOption(frozen)));
		Curve lightToSelect = null;
		// The chart's lights are removed before the stored ones are rebuilt and added.
		chart.removeLights();
		for (int i = 0; i < nodeCount; i += 1)
		{
			// Each node gets a new Curve built from its stored id; none of the existing curve
			// objects are reused.
			Curve s = new Curve(chart, getNodeId(i));
			if (nodeNames[i] != null)
			{
				s.setName(nodeNames[i]);
			}
			s.setPosition(nodeFills[i]);
			s.setTarget(lightInterests[i]);
			s.setColor(nodeColors[i]);
			s.setLit(lightSwitches[i]);
			s.setActive(lightVisible[i]);
			s.setAmbient(lightIntensities[i]);
			s.setTilt(lightTilts[i]);
			s.setSpread(lightSpreads[i]);
			s.setIntensity(lightExponents[i]);
			s.setRadius(lightRadii[i]);
			chart.addLight(s);
			if (i == selectedNode)
			{
				lightToSelect = s;
			}
		}
		// Only the node whose index equals selectedNode is reselected; if the index is out of
		// range, nothing is selected.
		if (lightToSelect != null)
		{
			chart.setSelectedLight(lightToSelect);
		}
		chart.setLightingMode(lightingMode);
		Component frame = chart.getHostFrame();
		if (frame != null && origin != null)
		{
			frame.setLocation(origin);
		}
		if (size != null)
		{
			// The stored width and height are the size of the view, not of its frame.
			chart.setViewSize(size.width,size.height);
		}
		if (name != null)
		{
			chart.setName(name);
		}
		if (hasOption(overlaid))
		{
			chart.centerView();
		}
		if (hasOption(scaled))
		{
			chart.fitToBounds();
		}
		// Each camera is saved as its home view in a second pass, after the centre and fit, so the
		// saved view is the final one.
		for (int i = 0; i < seriesCount; i += 1)
		{
			chart.getProjection(cameraProjections[i]).resetDefaults();
		}
		if (chart instanceof Scene3DCanvas)
		{
			Scene3DCanvas scene = (Scene3DCanvas)chart;
			// planar is the same bit as ghost, so the model shows only when the ghost flag is set
			// and axisMode is not -1; the result is also written back through setShowAxes.
			boolean axesShown = axisMode != -1 && hasOption(planar);
			if (axesShown)
			{
				CubeView cube = scene.getAxesFrame();
				if (cube != null && pointCount > 0)
				{
					cube.rebuild();
					if (faceEnabled != null)
					{
						boolean [] flags = faceEnabled;
						CubeView dst = cube;
						// Face flags are copied only when at least six are present; a shorter
						// array leaves the cube's faces as rebuild left them.
						if (flags != null && flags.length >= 6)
				        {
				    		for (int i = 0; i < 6; i += 1)
				    		{
				    			dst.faceEnabled[i] = flags[i];
				    		}
				        }
					}
					cube.planeCount = (pointCount);
					if (labels != null)
					{
						cube.setLabels(labels);
					}
					cube.setVisible(hasOption(visible));
					cube.setHighlighted(hasOption(selected));
					cube.setViewMode(axisMode);
					cube.autoScale = hasOption(autoscale);
					PlotChart [] planes = cube.planes;
					if (planes != null)
					{
						for (int i = 0; i < pointCount; i += 1)
						{
							String nm = pointNames[i];
							// A null or empty name keeps the title the plane already has.
							if (nm != null && !"".equals(nm))
							{
								planes[i].setTitle(pointNames[i]);
							}
							planes[i].showTitle = rulerLabels[i];
							planes[i].showLabels2 = rulerNumbers[i];
							planes[i].setScaleMode(rulerModes[i]);
							// A ruler without a colour keeps the colour its plane has.
							if (pointColors[i] != null)
							{
								planes[i].setAxisColor(pointColors[i]);
							}
			    			planes[i].setMarkerSize(rulerThicknesses[i]);
							planes[i].showMajorGrid = rulerMajorGrids[i];
							planes[i].showMinorGrid = rulerMinorGrids[i];
							planes[i].majorTicks = rulerMajorTicks[i];
							planes[i].minorTicks = rulerMinorTicks[i];
							planes[i].setActive(rulerActive[i]);
						}
					}
					scene.setAxesFrame(cube);
				}
			}
			chart.setShowAxes(axesShown);
		}
		chart.setFlag(1,true);
	}
	public ChartStyle() 
	{
		super();
		setFlagOption(reversed,false);
		setFlagOption(overlaid,false);
		setFlagOption(scaled,false);
		setFlagOption(modified,false);
		setFlagOption(ghost,false);
		setFlagOption(autoscale,true);
		setFlagOption(selected,true);
		setFlagOption(visible,true);
		setFlagOption(loaded,false);
		setFlagOption(animate,false);
		setFlagOption(closed,false);
		setFlagOption(snap,true);
		setFlagOption(toggle,false);
		setFlagOption(caption,false);
		setFlagOption(caps,false);
		setFlagOption(changed,false);
		setFlagOption(dashed,true);
		setFlagOption(ready,false);
		setFlagOption(border,true);
		setFlagOption(keep,true);
		setFlagOption(fill,false);
		setFlagOption(axis,false);
		setFlagOption(split,false);
		setFlagOption(data,false);
		setFlagOption(docked,false);
		setFlagOption(empty,false);
		setFlagOption(info,false);
		setFlagOption(stats,false);
		setFlagOption(shadeIntersect,true);
		setFlagOption(intersect,false);
		setFlagOption(closeable,true);
		setFlagOption(frozen,false);
		setFlagOption(minimized,false);
		setFlagOption(iconic, false);
		setFlagOption(solo,false);
		// dimension sets the vector length used when the series arrays are resized, so it has to be
		// set before any series is added.
		dimension = 3;
		pageIndex = 0;
		gridCount = 0;
		// Default axis labels are x, y and z, one per axis in the 0..2 range that setRange
		// accepts.
		labels = new String [] {"x","y","z"};
		axisMode = 2;
		faceEnabled = new boolean [6];
	    scaleFactor = 1.0;
	    // -1 means no range has been set yet; setRange changes it to 0 on the first valid call.
	    rangeIndex = -1;
		lightingMode = 0;
		colorScheme = 3;
		layoutMode = 2;
		// This Dimension is created and then dropped; size stays null, so saveTo skips setOffset
		// unless a size was set.
		new Dimension(1,1);
	}
	public void setBoldFlag(int index, boolean set)
	{
		if (!ensureRuler(index))
		{
			return;
		}
		rulerMajorGrids[index] = set;
	}
	public void setEnabledFlag(int index, boolean set)
	{
		if (!ensureRuler(index))
		{
			return;
		}
		rulerNumbers[index] = set;
	}
	public void setVisibleFlag(int index, boolean set)
	{
		if (!ensureRuler(index))
		{
			return;
		}
		rulerLabels[index] = set;
	}
	public void setUnderlineFlag(int index, boolean set)
	{
		if (!ensureRuler(index))
		{
			return;
		}
		rulerMajorTicks[index] = set;
	}
	public void setItalicFlag(int index, boolean set)
	{
		if (!ensureRuler(index))
		{
			return;
		}
		rulerMinorGrids[index] = set;
	}
	public void setLineWidth(int index, int mode)
	{
		if (!ensureRuler(index))
		{
			return;
		}
		rulerModes[index] = mode;
	}
	public void setStrikeFlag(int index, boolean set)
	{
		if (!ensureRuler(index))
		{
			return;
		}
		rulerMinorTicks[index] = set;
	}
	/**
	 * A negative index is rejected; an index past the end grows every point array to index + 1, so
	 * a single setter call can extend the list.
	 */
	private boolean ensureRuler(int index)
	{
		if (index < 0)
		{
			return false;
		}
		if (index >= pointCount)
		{
			setPointCount(index + 1);
		}
		else
		{
			return true;
		}
		return true;
	}
	public void setPointName(int index, String name)
	{
		if (!ensureRuler(index))
		{
			return;
		}
		pointNames[index] = name;
	}
	public void setPointColor(int index, Color color)
	{
		if (!ensureRuler(index))
		{
			return;
		}
		pointColors[index] = color;
	}
	public void setPointValue(int index, double thickness)
	{
		if (!ensureRuler(index))
		{
			return;
		}
		rulerThicknesses[index] = thickness;
	}
	public void setLockedFlag(int index, boolean set)
	{
		if (!ensureRuler(index))
		{
			return;
		}
		rulerActive[index] = set;
	}
	public void setPointCount(int count)
	{
		if (count < 0)
		{
			return;
		}
		if (count == this.pointCount)
		{
			return;
		}
		this.pointCount = count;
		rulerModes = ArrayUtils.resize(rulerModes, this.pointCount);
		pointColors = ColorUtil.resize(pointColors, this.pointCount);
		rulerThicknesses = ArrayUtils.resize(rulerThicknesses, this.pointCount);
		pointNames = ArrayUtils.resize(pointNames, this.pointCount);
		rulerLabels = ArrayUtils.resize(rulerLabels, this.pointCount);
		rulerNumbers = ArrayUtils.resize(rulerNumbers, this.pointCount);
		rulerMajorGrids = ArrayUtils.resize(rulerMajorGrids, this.pointCount);
		rulerMinorGrids = ArrayUtils.resize(rulerMinorGrids, this.pointCount);
		rulerMajorTicks = ArrayUtils.resize(rulerMajorTicks, this.pointCount);
		rulerMinorTicks = ArrayUtils.resize(rulerMinorTicks, this.pointCount);
		rulerActive = ArrayUtils.resize(rulerActive, this.pointCount);
		// Growing or shrinking resets the visible and enabled flags of every point, not just new
		// ones, to the current visible and selected options.
		for (int i = 0; i < pointCount; i += 1)
		{
			setVisibleFlag(i, hasOption(visible));
			setEnabledFlag(i, hasOption(selected));
		}
	}
	private boolean ensureCamera(int index)
	{
		if (index < 0)
		{
			return false;
		}
		if (index >= seriesCount)
		{
			setSeriesCount(index + 1);
		}
		else
		{
			return true;
		}
		return true;
	}
	public void setSeriesName(int index, String name)
	{
		if (!ensureCamera(index))
		{
			return;
		}
		cameraNames[index] = name;
	}
	public void setSeriesId(int index, int id)
	{
		if (!ensureCamera(index))
		{
			return;
		}
		cameraProjections[index] = id;
	}
	public void appendSeriesFill(int index, Vector3 v)
	{
		if (!ensureCamera(index))
		{
			return;
		}
		// The value is copied into the existing vector, so later changes to v do not reach this
		// style; the node setters below store the reference instead.
		seriesFills[index].copy(v);
	}
	public void appendSeriesLine(int index, Vector3 v)
	{
		if (!ensureCamera(index))
		{
			return;
		}
		seriesLines[index].copy(v);
	}
	public void setSeriesMinimum(int index, double fieldOfView)
	{
		if (!ensureCamera(index))
		{
			return;
		}
		cameraFieldsOfView[index] = fieldOfView;
	}
	public void setSeriesWeight(int index, double roll)
	{
		if (!ensureCamera(index))
		{
			return;
		}
		cameraRolls[index] = roll;
	}
	public void setSeriesOutline(int index, boolean clipping)
	{
		if (!ensureCamera(index))
		{
			return;
		}
		cameraClipping[index] = clipping;
	}
	public void setSeriesScale(int index, double near)
	{
		if (!ensureCamera(index))
		{
			return;
		}
		cameraNear[index] = near;
	}
	public void setSeriesOffset(int index, double far)
	{
		if (!ensureCamera(index))
		{
			return;
		}
		cameraFar[index] = far;
	}
	public void setSeriesCount(int count)
	{
		if (count < 0)
		{
			return;
		}
		if (count == this.seriesCount)
		{
			return;
		}
		this.seriesCount = count;
		cameraNames = ArrayUtils.resize(cameraNames, this.seriesCount);
		cameraProjections = ArrayUtils.resize(cameraProjections, this.seriesCount);
		// Series vectors are sized to dimension; with the default dimension of 3, each fill and line holds
		// three components.
		seriesFills = Vector3.resize(seriesFills, this.seriesCount,dimension);
		seriesLines = Vector3.resize(seriesLines, this.seriesCount,dimension);
		cameraFieldsOfView = ArrayUtils.resize(cameraFieldsOfView, this.seriesCount);
		cameraRolls = ArrayUtils.resize(cameraRolls, this.seriesCount);
		cameraClipping = ArrayUtils.resize(cameraClipping, this.seriesCount);
		cameraNear = ArrayUtils.resize(cameraNear, this.seriesCount);
		cameraFar = ArrayUtils.resize(cameraFar, this.seriesCount);
	}
	private boolean ensureLight(int index)
	{
		if (index < 0)
		{
			return false;
		}
		if (index >= nodeCount)
		{
			setNodeCount(index + 1);
		}
		else
		{
			return true;
		}
		return true;	
	}
	/**
	 * Returns the colour of the first node with id 0, combined with that node's alpha; Color.black
	 * is used when no such node exists.
	 */
	public Color getDefaultNodeColor()
	{
		for (int i = 0; i < nodeCount; i += 1)
		{
			if (getNodeId(i) == 0)
			{
				return ColorUtil.withAlpha(nodeColors[i],lightIntensities[i]);
			}
		}
		return Color.black;
	}
	public void setDefaultNodeColor(Color color)
	{
		for (int i = 0; i < nodeCount; i += 1)
		{
			if (getNodeId(i) == 0)
			{
				setNodeColor(i, color);
				return;
			}
		}
	}
	public void setNodeCount(int count)
	{
		if (count < 0)
		{
			return;
		}
		if (count == this.nodeCount)
		{
			return;
		}
		this.nodeCount = count;
		nodeNames = ArrayUtils.resize(nodeNames, this.nodeCount);
		lightTypes = ArrayUtils.resize(lightTypes, this.nodeCount);
		nodeFills = Vector3.resize(nodeFills, this.nodeCount);
		lightInterests = Vector3.resize(lightInterests, this.nodeCount);
		nodeColors = ColorUtil.resize(nodeColors, this.nodeCount);
		// New nodes start rounded, not dashed, with alpha 0.8 and size 10.0; other fields take the
		// resize default.
		lightSwitches = ArrayUtils.resize(lightSwitches, this.nodeCount, true);
		lightVisible = ArrayUtils.resize(lightVisible, this.nodeCount,false);
		lightIntensities = ArrayUtils.resize(lightIntensities, this.nodeCount,0.8);
		lightTilts = ArrayUtils.resize(lightTilts, this.nodeCount);
		lightSpreads = ArrayUtils.resize(lightSpreads, this.nodeCount);
		lightExponents = ArrayUtils.resize(lightExponents, this.nodeCount, 10.0);
		lightRadii = ArrayUtils.resize(lightRadii, this.nodeCount);
	}
	public void setNodeColor(int index, Color color)
	{
		if (!ensureLight(index))
		{
			return;
		}
		nodeColors[index] = color;
	}
	public void setNodeName(int index, String name)
	{
		if (!ensureLight(index))
		{
			return;
		}
		nodeNames[index] = name;
	}
	public void setNodeRounded(int index, boolean on)
	{
		if (!ensureLight(index))
		{
			return;
		}
		lightSwitches[index] = on;
	}
	public void setNodeDashed(int index, boolean dashed)
	{
		if (!ensureLight(index))
		{
			return;
		}
		lightVisible[index] = dashed;
	}
	public void setLightTilt(int index, double tilt)
	{
		if (!ensureLight(index))
		{
			return;
		}
		lightTilts[index] = tilt;
	}
	public void setNodeAlpha(int index, double intensity)
	{
		if (!ensureLight(index))
		{
			return;
		}
		lightIntensities[index] = intensity;
	}
	public void setLightSpread(int index, double spread)
	{
		if (!ensureLight(index))
		{
			return;
		}
		lightSpreads[index] = spread;
	}
	public void setNodeSize(int index, double exponent)
	{
		if (!ensureLight(index))
		{
			return;
		}
		lightExponents[index] = exponent;
	}
	public void setLightRadius(int index, double radius)
	{
		if (!ensureLight(index))
		{
			return;
		}
		lightRadii[index] = radius;
	}
	public void setNodeId(int index, int id)
	{
		if (!ensureLight(index))
		{
			return;
		}
		lightTypes[index] = id;
	}
	public int getNodeId(int index)
	{
		// Unlike the setters this does no bounds check, so an index outside 0..nodeCount-1 throws.
		return lightTypes[index];
	}
	public void setNodeFill(int index, Vector3 v)
	{
		if (!ensureLight(index))
		{
			return;
		}
		nodeFills[index] = v;
	}
	public void setNodeStroke(int index, Vector3 v)
	{
		if (!ensureLight(index))
		{
			return;
		}
		lightInterests[index] = v;
	}
	public void setFlagOption(int opt, boolean on)
	{
		if (on)
		{
			super.enableFlag(opt);
		}
		else
		{
			super.disableFlag(opt);
		}
		// these two options also apply to every point
		switch (opt)
		{
			case visible:
				for (int i = 0; i < pointCount; i += 1)
				{
					setVisibleFlag(i, on);
				}
				break;
			case selected:
				for (int i = 0; i < pointCount; i += 1)
				{
					setEnabledFlag(i, on);
				}
				break;
		}
	}
	public boolean hasOption(int id)
	{
		return super.testFlag(id);
	}
	public void setRange(int axis, double[] range)
	{
		if (axis < 0 || axis > 2)
		{
			return;
		}
	    if (range == null)
	    {
	    	// A null range clears the bounds for all three axes, not only the one given.
	    	rangeBounds = null;
	    	return;
	    }
	    // Arrays with fewer than two values are ignored; only the first two, taken as lower and
	    // upper bound, are used.
	    if (range.length < 2)
	    {
	    	return;
	    }
	    if (rangeBounds == null)
	    {
	    	// On first use both bounds start open, with NEGATIVE_INFINITY below and
	    	// Double.MAX_VALUE above, so axes never set stay unbounded.
	    	rangeBounds = Vector3.resize(rangeBounds, 2,3);
	    	rangeBounds[0].fill(Double.NEGATIVE_INFINITY);
	    	rangeBounds[1].fill(Double.MAX_VALUE);
	    }
	    rangeBounds[0].setEntry(axis,range[0]);
	    rangeBounds[1].setEntry(axis,range[1]);
	    if (rangeIndex == -1)
	    {
	    	rangeIndex = 0;
	    }
	}
	public double [] getRange(int index)
	{
		double [] range = null;
		// Returns null when no bounds are set or the index is past the vector length.
		if (rangeBounds != null && rangeBounds[0].size() > index)
		{
			range = new double [2];
			range[0] = rangeBounds[0].getComponent(index);
			range[1] = rangeBounds[1].getComponent(index);
		}
		return range;
	}
	public void setSize(int w, int h)
	{
		size = new Dimension(w,h);
	}
	public void setLabels(String [] labels)
	{
		if (labels == null)
		{
			this.labels = null;
			return;
		}
		// The array is cloned, so later changes by the caller do not reach this style.
		this.labels = labels.clone();
	}
	public void setAxisMode(int value)
	{
		axisMode = value;
	}
	public void setFocusName(String focusName)
	{
		lightingMode = Curve.indexOfMode(focusName);
	}
	/**
	 * A null array is ignored and leaves the current flags in place, unlike setLabels, which
	 * clears its field on null.
	 */
	public void setSixFlags(boolean flags[])
	{
		if (flags == null)
		{
			return;
		}
		this.faceEnabled = flags.clone();
	}
	public final static int reversed = 1;
	public final static int overlaid = 2;
	public final static int scaled = 3;
	public final static int modified = 4;
	public final static int ghost = 5;
	public final static int selected = 6;
	public final static int visible = 9;
	public final static int autoscale = 41;
	public final static int loaded = 10;
	public final static int animate = 12;
	public final static int closed = 35; 
	public final static int keep = 17;
	public final static int snap = 11;
	public final static int toggle = 13;
	public final static int caption = 36;
	public final static int caps = 34;
	public final static int changed = 14;
	public final static int dashed = 15;
	public final static int ready = 32;
	public final static int border = 16;
	public final static int fill = 18;
	public final static int axis = 19;
	public final static int split = 20;
	public final static int data = 21;
	public final static int docked = 22;
	public final static int empty = 31;
	public final static int info = 23;
	public final static int minimized = 28;
	public final static int stats = 24;
	public final static int closeable = 26;
	public final static int shadeIntersect = 25;
	public final static int intersect = 33;
	public final static int solo = 30;
	public final static int iconic = 29;
	public final static int frozen = 27;
	/**
	 * planar shares the ghost bit, so setting one sets the other.
	 */
	public final static int planar = ghost; 
	public int dimension;
	public int pageIndex;
	public int gridCount;
	public Vector3 [] seriesFills;
	public Vector3 [] seriesLines;
	public String [] nodeNames;
	public Vector3 [] nodeFills;
	public Vector3 [] lightInterests;
	public Color [] nodeColors;
	public Color [] pointColors;
	public double [] lightTilts;
	public double [] lightSpreads;
	public double [] lightIntensities;
	public double [] lightExponents;
	public double [] lightRadii;
	public Vector3 [] rangeBounds;
	public double [] cameraFieldsOfView;
	public double [] cameraRolls;
	public double [] cameraNear;
	public double [] cameraFar;
	public double [] rulerThicknesses;
	public int [] lightTypes;
	public int [] cameraProjections;
	public int [] rulerModes;
	public boolean [] rulerMajorGrids;
	public boolean [] rulerNumbers;
	public boolean [] rulerLabels;
	public boolean [] rulerMinorGrids;
	public boolean [] rulerMajorTicks;
	public boolean [] rulerMinorTicks;
	public boolean [] rulerActive;
	public boolean [] lightSwitches;
	public boolean [] lightVisible;
	public boolean [] cameraClipping;
	public boolean [] faceEnabled;
	public String [] cameraNames;
	public String [] pointNames;
	public String [] labels;
	public int nodeCount;
	public int seriesCount;
	public int pointCount;
	public int lightingMode;
	public int tickCount;
	public int selectedNode;
	public int axisMode;
	public int colorScheme;
	public int layoutMode;
	public Image foregroundImage;
	public Image backgroundImage;
	public double scaleFactor;
	public Color background;
	public Color foreground;
	public Color highlight;
	public String title;
	public String captionText;
	public Point origin;
	public Dimension size;
	public CubeView model;
	public int rangeIndex;
	public Vector3 viewVector;
	public String name;
}
