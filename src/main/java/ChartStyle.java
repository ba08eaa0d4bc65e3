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
		icon = (chart.getBackgroundImage());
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
		iconImage = (chart.getFrameImage());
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
		anchor = (chart.getScaleVector());
		rangeIndex = chart.getDepth();
		for (int i = 0; i < 3; i += 1)
		{
			setRange(i, chart.getAxisBounds(i));
		}
		OrientationViewer [] curves = chart.getProjections();
		// Resizing the series arrays first means the per-index setters below never grow them one
		// element at a time.
		int curveCount = curves.length;
		setSeriesCount(curveCount);
		for (int i = 0; i < curveCount; i += 1)
		{
			setSeriesName(i, curves[i].getName());
			setSeriesId(i, curves[i].getViewPlane());
			appendSeriesFill(i, curves[i].getPanVector());
			appendSeriesLine(i, curves[i].getTranslation());
			setSeriesMinimum(i, curves[i].getScale());
			setSeriesWeight(i, curves[i].computeAngle());
			setSeriesOutline(i, curves[i].isNeedsRedraw());
			setSeriesScale(i, curves[i].getMaxLimit());
			setSeriesOffset(i, curves[i].getMinLimit());
		}
		OrientationViewer current = chart.getProjection();
		if (current != null)
		{
			// tickCount is left unchanged when no shape is selected, so a value from an earlier
			// load survives.
			tickCount = (current.getViewPlane());
		}
		focusIndex = chart.getLightingMode();
		Curve [] shapes = chart.getLights();
		Curve selectedPoint = chart.getSelectedLight();
		int layerCount = shapes == null ? 0 : shapes.length;
		setNodeCount(layerCount);
		for (int i = 0; i < layerCount; i += 1)
		{
			setNodeName(i, shapes[i].getName());
			setNodeFill(i, shapes[i].getPosition());
			setNodeStroke(i, shapes[i].getTarget());
			setNodeColor(i, shapes[i].getColor());
			setNodeId(i, shapes[i].getIndex());
			setNodeRounded(i, shapes[i].isLit());
			setNodeDashed(i, shapes[i].isActive());
			setNodeAlpha(i, shapes[i].getAmbient());
			setNodeWidth(i, shapes[i].getTilt());
			setNodeMaximum(i, shapes[i].getSpread());
			setNodeSize(i, shapes[i].getIntensity());
			setNodeLimit(i, shapes[i].getRadius());
			// Selection is matched by reference, not by id; if no shape is the selected one,
			// selectedNode keeps whatever value it had before.
			if (shapes[i] == selectedPoint)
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
			sixFlags = cube.faceEnabled;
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
					setEnabledFlag(i, planes[i].showTickLabels);
					setLineWidth(i, planes[i].fixedSteps ? 0 : 1);
					setPointColor(i, planes[i].chartColor);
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
		chart.setScaleVector(anchor);
		chart.setAntiAliasing((hasOption(reversed)));
		chart.setAnimating((hasOption(modified)));
		if (background != null)
		{
			chart.setBackgroundColor(background);
		}
		chart.setBackgroundImageFit(colorScheme);
		chart.setBackgroundImagePath(title);
		chart.setBackgroundImage(icon);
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
		chart.setFrameImage(iconImage);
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
			if (!chart.hasProjection(seriesIds[i]))
			{
				chart.selectProjection(seriesIds[i]);
			}
			OrientationViewer curve = chart.getProjection(seriesIds[i]);
			if (seriesNames[i] != null)
			{
				curve.setName(seriesNames[i]);
			}
			curve.setTranslation(seriesLines[i]);
			curve.rotateBy(seriesFills[i]);
			curve.setScale(seriesMinima[i]);
			curve.setRotationAngle(seriesWeights[i]);
			curve.setNeedsRedraw(seriesOutline[i]);
			curve.setMaxLimit(seriesScales[i]);
			curve.setMinLimit(seriesOffsets[i]);
			// The curve is passed to its own update only after all of its fields are set, so the
			// notification sees the final state.
			curve.update(curve);
		}
		chart.selectProjection(tickCount);
		chart.setUpdateEnabled(true);
		chart.setShowBoundingBox(hasOption(animate));
		chart.setShowFrame((hasOption(split)));
		chart.setShowGrid((hasOption(frozen)));
		Curve selectedCurve = null;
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
			s.setTarget(nodeStrokes[i]);
			s.setColor(nodeColors[i]);
			s.setLit(nodeRounded[i]);
			s.setActive(nodeDashed[i]);
			s.setAmbient(nodeAlphas[i]);
			s.setTilt(nodeWidths[i]);
			s.setSpread(nodeMaxima[i]);
			s.setIntensity(nodeSizes[i]);
			s.setRadius(nodeLimits[i]);
			chart.addLight(s);
			if (i == selectedNode)
			{
				selectedCurve = s;
			}
		}
		// Only the node whose index equals selectedNode is reselected; if the index is out of
		// range, nothing is selected.
		if (selectedCurve != null)
		{
			chart.setSelectedLight(selectedCurve);
		}
		chart.setLightingMode(focusIndex);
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
			chart.getProjection(seriesIds[i]).resetDefaults();
		}
		if (chart instanceof Scene3DCanvas)
		{
			Scene3DCanvas scene = (Scene3DCanvas)chart;
			// planar is the same bit as ghost, so the model shows only when the ghost flag is set
			// and axisMode is not -1; the result is also written back through setShowAxes.
			boolean showModel = axisMode != -1 && hasOption(planar);
			if (showModel)
			{
				CubeView cube = scene.getAxesFrame();
				if (cube != null && pointCount > 0)
				{
					cube.rebuild();
					if (sixFlags != null)
					{
						boolean [] flags = sixFlags;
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
							planes[i].showTitle = visibleFlags[i];
							planes[i].showTickLabels = enabledFlags[i];
							planes[i].setScaleMode(lineWidths[i]);
							// A ruler without a colour keeps the colour its plane has.
							if (pointColors[i] != null)
							{
								planes[i].setLineColor(pointColors[i]);
							}
			    			planes[i].setMarkerSize(pointValues[i]);
							planes[i].showMajorGrid = boldFlags[i];
							planes[i].showMinorGrid = italicFlags[i];
							planes[i].majorTicks = underlineFlags[i];
							planes[i].minorTicks = strikeFlags[i];
							planes[i].setActive(lockedFlags[i]);
						}
					}
					scene.setAxesFrame(cube);
				}
			}
			chart.setShowAxes(showModel);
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
		// depth sets the vector length used when the series arrays are resized, so it has to be
		// set before any series is added.
		depth = 3;
		pageIndex = 0;
		gridCount = 0;
		// Default axis labels are x, y and z, one per axis in the 0..2 range that setRange
		// accepts.
		labels = new String [] {"x","y","z"};
		axisMode = 2;
		sixFlags = new boolean [6];
	    scaleFactor = 1.0;
	    // -1 means no range has been set yet; setRange changes it to 0 on the first valid call.
	    rangeIndex = -1;
		focusIndex = 0;
		colorScheme = 3;
		layoutMode = 2;
		// This Dimension is created and then dropped; size stays null, so saveTo skips setOffset
		// unless a size was set.
		new Dimension(1,1);
	}
	public void setBoldFlag(int index, boolean set)
	{
		if (!ensurePoint(index))
		{
			return;
		}
		boldFlags[index] = set;
	}
	public void setEnabledFlag(int index, boolean set)
	{
		if (!ensurePoint(index))
		{
			return;
		}
		enabledFlags[index] = set;
	}
	public void setVisibleFlag(int index, boolean set)
	{
		if (!ensurePoint(index))
		{
			return;
		}
		visibleFlags[index] = set;
	}
	public void setUnderlineFlag(int index, boolean set)
	{
		if (!ensurePoint(index))
		{
			return;
		}
		underlineFlags[index] = set;
	}
	public void setItalicFlag(int index, boolean set)
	{
		if (!ensurePoint(index))
		{
			return;
		}
		italicFlags[index] = set;
	}
	public void setLineWidth(int index, int w)
	{
		if (!ensurePoint(index))
		{
			return;
		}
		lineWidths[index] = w;
	}
	public void setStrikeFlag(int index, boolean set)
	{
		if (!ensurePoint(index))
		{
			return;
		}
		strikeFlags[index] = set;
	}
	/**
	 * A negative index is rejected; an index past the end grows every point array to index + 1, so
	 * a single setter call can extend the list.
	 */
	private boolean ensurePoint(int index)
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
		if (!ensurePoint(index))
		{
			return;
		}
		pointNames[index] = name;
	}
	public void setPointColor(int index, Color color)
	{
		if (!ensurePoint(index))
		{
			return;
		}
		pointColors[index] = color;
	}
	public void setPointValue(int index, double value)
	{
		if (!ensurePoint(index))
		{
			return;
		}
		pointValues[index] = value;
	}
	public void setLockedFlag(int index, boolean set)
	{
		if (!ensurePoint(index))
		{
			return;
		}
		lockedFlags[index] = set;
	}
	public void setPointCount(int np)
	{
		if (np < 0)
		{
			return;
		}
		if (np == this.pointCount)
		{
			return;
		}
		this.pointCount = np;
		lineWidths = ArrayUtils.resize(lineWidths, this.pointCount);
		pointColors = ColorUtil.resize(pointColors, this.pointCount);
		pointValues = ArrayUtils.resize(pointValues, this.pointCount);
		pointNames = ArrayUtils.resize(pointNames, this.pointCount);
		visibleFlags = ArrayUtils.resize(visibleFlags, this.pointCount);
		enabledFlags = ArrayUtils.resize(enabledFlags, this.pointCount);
		boldFlags = ArrayUtils.resize(boldFlags, this.pointCount);
		italicFlags = ArrayUtils.resize(italicFlags, this.pointCount);
		underlineFlags = ArrayUtils.resize(underlineFlags, this.pointCount);
		strikeFlags = ArrayUtils.resize(strikeFlags, this.pointCount);
		lockedFlags = ArrayUtils.resize(lockedFlags, this.pointCount);
		// Growing or shrinking resets the visible and enabled flags of every point, not just new
		// ones, to the current visible and selected options.
		for (int i = 0; i < pointCount; i += 1)
		{
			setVisibleFlag(i, hasOption(visible));
			setEnabledFlag(i, hasOption(selected));
		}
	}
	private boolean ensureSeries(int index)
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
		if (!ensureSeries(index))
		{
			return;
		}
		seriesNames[index] = name;
	}
	public void setSeriesId(int index, int id)
	{
		if (!ensureSeries(index))
		{
			return;
		}
		seriesIds[index] = id;
	}
	public void appendSeriesFill(int index, Vector3 v)
	{
		if (!ensureSeries(index))
		{
			return;
		}
		// The value is copied into the existing vector, so later changes to v do not reach this
		// style; the node setters below store the reference instead.
		seriesFills[index].copy(v);
	}
	public void appendSeriesLine(int index, Vector3 v)
	{
		if (!ensureSeries(index))
		{
			return;
		}
		seriesLines[index].copy(v);
	}
	public void setSeriesMinimum(int index, double value)
	{
		if (!ensureSeries(index))
		{
			return;
		}
		seriesMinima[index] = value;
	}
	public void setSeriesWeight(int index, double value)
	{
		if (!ensureSeries(index))
		{
			return;
		}
		seriesWeights[index] = value;
	}
	public void setSeriesOutline(int index, boolean needs)
	{
		if (!ensureSeries(index))
		{
			return;
		}
		seriesOutline[index] = needs;
	}
	public void setSeriesScale(int index, double value)
	{
		if (!ensureSeries(index))
		{
			return;
		}
		seriesScales[index] = value;
	}
	public void setSeriesOffset(int index, double value)
	{
		if (!ensureSeries(index))
		{
			return;
		}
		seriesOffsets[index] = value;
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
		seriesNames = ArrayUtils.resize(seriesNames, this.seriesCount);
		seriesIds = ArrayUtils.resize(seriesIds, this.seriesCount);
		// Series vectors are sized to depth; with the default depth of 3, each fill and line holds
		// three components.
		seriesFills = Vector3.resize(seriesFills, this.seriesCount,depth);
		seriesLines = Vector3.resize(seriesLines, this.seriesCount,depth);
		seriesMinima = ArrayUtils.resize(seriesMinima, this.seriesCount);
		seriesWeights = ArrayUtils.resize(seriesWeights, this.seriesCount);
		seriesOutline = ArrayUtils.resize(seriesOutline, this.seriesCount);
		seriesScales = ArrayUtils.resize(seriesScales, this.seriesCount);
		seriesOffsets = ArrayUtils.resize(seriesOffsets, this.seriesCount);
	}
	private boolean ensureNode(int index)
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
				return ColorUtil.darken(nodeColors[i],nodeAlphas[i]);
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
	public void setNodeCount(int nc)
	{
		if (nc < 0)
		{
			return;
		}
		if (nc == this.nodeCount)
		{
			return;
		}
		this.nodeCount = nc;
		nodeNames = ArrayUtils.resize(nodeNames, this.nodeCount);
		nodeIds = ArrayUtils.resize(nodeIds, this.nodeCount);
		nodeFills = Vector3.resize(nodeFills, this.nodeCount);
		nodeStrokes = Vector3.resize(nodeStrokes, this.nodeCount);
		nodeColors = ColorUtil.resize(nodeColors, this.nodeCount);
		// New nodes start rounded, not dashed, with alpha 0.8 and size 10.0; other fields take the
		// resize default.
		nodeRounded = ArrayUtils.resize(nodeRounded, this.nodeCount, true);
		nodeDashed = ArrayUtils.resize(nodeDashed, this.nodeCount,false);
		nodeAlphas = ArrayUtils.resize(nodeAlphas, this.nodeCount,0.8);
		nodeWidths = ArrayUtils.resize(nodeWidths, this.nodeCount);
		nodeMaxima = ArrayUtils.resize(nodeMaxima, this.nodeCount);
		nodeSizes = ArrayUtils.resize(nodeSizes, this.nodeCount, 10.0);
		nodeLimits = ArrayUtils.resize(nodeLimits, this.nodeCount);
	}
	public void setNodeColor(int index, Color color)
	{
		if (!ensureNode(index))
		{
			return;
		}
		nodeColors[index] = color;
	}
	public void setNodeName(int index, String name)
	{
		if (!ensureNode(index))
		{
			return;
		}
		nodeNames[index] = name;
	}
	public void setNodeRounded(int index, boolean rnd)
	{
		if (!ensureNode(index))
		{
			return;
		}
		nodeRounded[index] = rnd;
	}
	public void setNodeDashed(int index, boolean dashed)
	{
		if (!ensureNode(index))
		{
			return;
		}
		nodeDashed[index] = dashed;
	}
	public void setNodeWidth(int index, double width)
	{
		if (!ensureNode(index))
		{
			return;
		}
		nodeWidths[index] = width;
	}
	public void setNodeAlpha(int index, double alpha)
	{
		if (!ensureNode(index))
		{
			return;
		}
		nodeAlphas[index] = alpha;
	}
	public void setNodeMaximum(int index, double max)
	{
		if (!ensureNode(index))
		{
			return;
		}
		nodeMaxima[index] = max;
	}
	public void setNodeSize(int index, double size)
	{
		if (!ensureNode(index))
		{
			return;
		}
		nodeSizes[index] = size;
	}
	public void setNodeLimit(int index, double limit)
	{
		if (!ensureNode(index))
		{
			return;
		}
		nodeLimits[index] = limit;
	}
	public void setNodeId(int index, int id)
	{
		if (!ensureNode(index))
		{
			return;
		}
		nodeIds[index] = id;
	}
	public int getNodeId(int index)
	{
		// Unlike the setters this does no bounds check, so an index outside 0..nodeCount-1 throws.
		return nodeIds[index];
	}
	public void setNodeFill(int index, Vector3 v)
	{
		if (!ensureNode(index))
		{
			return;
		}
		nodeFills[index] = v;
	}
	public void setNodeStroke(int index, Vector3 v)
	{
		if (!ensureNode(index))
		{
			return;
		}
		nodeStrokes[index] = v;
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
		focusIndex = Curve.indexOfMode(focusName);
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
		this.sixFlags = flags.clone();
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
	public int depth;
	public int pageIndex;
	public int gridCount;
	public Vector3 [] seriesFills;
	public Vector3 [] seriesLines;
	public String [] nodeNames;
	public Vector3 [] nodeFills;
	public Vector3 [] nodeStrokes;
	public Color [] nodeColors;
	public Color [] pointColors;
	public double [] nodeWidths;
	public double [] nodeMaxima;
	public double [] nodeAlphas;
	public double [] nodeSizes;
	public double [] nodeLimits;
	public Vector3 [] rangeBounds;
	public double [] seriesMinima;
	public double [] seriesWeights;
	public double [] seriesScales;
	public double [] seriesOffsets;
	public double [] pointValues;
	public int [] nodeIds;
	public int [] seriesIds;
	public int [] lineWidths;
	public boolean [] boldFlags;
	public boolean [] enabledFlags;
	public boolean [] visibleFlags;
	public boolean [] italicFlags;
	public boolean [] underlineFlags;
	public boolean [] strikeFlags;
	public boolean [] lockedFlags;
	public boolean [] nodeRounded;
	public boolean [] nodeDashed;
	public boolean [] seriesOutline;
	public boolean [] sixFlags;
	public String [] seriesNames;
	public String [] pointNames;
	public String [] labels;
	public int nodeCount;
	public int seriesCount;
	public int pointCount;
	public int focusIndex;
	public int tickCount;
	public int selectedNode;
	public int axisMode;
	public int colorScheme;
	public int layoutMode;
	public Image iconImage;
	public Image icon;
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
	public Vector3 anchor;
	public String name;
}
