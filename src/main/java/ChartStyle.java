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
		setFlagOption(antiAlias,(chart.isAntiAliasing()));
		setFlagOption(autoRotate,(chart.isAnimating()));
		setFlagOption(showAxes,(chart.isShowAxes()));
		background = (chart.getBackgroundColor());
		setFlagOption(backgroundImageEnabled,(chart.isBackgroundImageEnabled()));
		backgroundImageFit = (chart.getBackgroundImageFit());
		backgroundImagePath = (chart.getBackgroundImagePath());
		backgroundImage = (chart.getBackgroundImage());
		setFlagOption(showBoundingBox,(chart.isShowBoundingBox()));
		setFlagOption(showBorder,(chart.hasFlag(4L)));
		setFlagOption(showCamera,(chart.isShowCamera()));
		setFlagOption(center,(chart.hasFlag(16384L)));
		setFlagOption(clipRange,(chart.isBoundsClipping()));
		setFlagOption(showCopyright,(chart.isShowCopyright()));
		setFlagOption(showCross,(chart.hasFlag(16L)));
		setFlagOption(depthCue,(chart.isDepthCueing()));
		setFlagOption(directSelect,(chart.isObjectMode()));
		setFlagOption(doubleBuffer,(chart.isDoubleBuffering()));
		setFlagOption(drawing,(chart.hasFlag(1L)));
		setFlagOption(edgeAura,(chart.isEdgeAura()));
		foreground = (chart.getForegroundColor());
		setFlagOption(foregroundImageEnabled,(chart.isFrameImageEnabled()));
		foregroundImageFit = (chart.getFrameImageFit());
		foregroundImagePath = (chart.getFrameImagePath());
		foregroundImage = (chart.getFrameImage());
		setFlagOption (showFrame,(chart.isShowFrame()));
		setFlagOption(showInfo,(chart.hasFlag(256L)));
		setFlagOption(localTransform,(chart.getApplicationFlag()));
		setFlagOption(magnet,(chart.isMagnet()));
		setFlagOption(single,(chart.hasFlag(2048L)));
		setFlagOption(sorting,(chart.isDepthSorting()));
		setFlagOption(showTitle,(chart.isTitleVisible()));
		setFlagOption(xyGrid,(chart.isShowGrid()));
		setFlagOption(zBuffer,(chart.isDepthBuffer()));
		majorMode = (chart.getToolMode());
		transformMode = (chart.getTransformMode());
		boxColor = (chart.getBoundsColor());
		boxLineWidth = (chart.getBoxLineWidth());
		viewVector = (chart.getScaleVector());
		rangeIndex = chart.getDepth();
		for (int i = 0; i < 3; i += 1)
		{
			setRange(i, chart.getAxisBounds(i));
		}
		OrientationViewer [] cameras = chart.getProjections();
		// Resizing the camera arrays first means the per-index setters below never grow them one
		// element at a time.
		int numCameras = cameras.length;
		setCameraCount(numCameras);
		for (int i = 0; i < numCameras; i += 1)
		{
			setCameraName(i, cameras[i].getName());
			setCameraProjection(i, cameras[i].getViewPlane());
			setCameraPosition(i, cameras[i].getPosition());
			setCameraInterest(i, cameras[i].getTranslation());
			setCameraFieldOfView(i, cameras[i].getScale());
			setCameraRoll(i, cameras[i].computeAngle());
			setCameraClipping(i, cameras[i].isNeedsRedraw());
			setCameraNear(i, cameras[i].getMaxLimit());
			setCameraFar(i, cameras[i].getMinLimit());
		}
		OrientationViewer current = chart.getProjection();
		if (current != null)
		{
			// selectedCamera is left unchanged when there is no current camera, so a value from an earlier
			// load survives.
			selectedCamera = (current.getViewPlane());
		}
		lightingMode = chart.getLightingMode();
		Curve [] lights = chart.getLights();
		Curve currentLight = chart.getSelectedLight();
		int numLights = lights == null ? 0 : lights.length;
		setLightCount(numLights);
		for (int i = 0; i < numLights; i += 1)
		{
			setLightName(i, lights[i].getName());
			setLightPosition(i, lights[i].getPosition());
			setLightInterest(i, lights[i].getTarget());
			setLightColor(i, lights[i].getColor());
			setLightType(i, lights[i].getIndex());
			setLightSwitch(i, lights[i].isLit());
			setLightVisible(i, lights[i].isActive());
			setLightIntensity(i, lights[i].getAmbient());
			setLightTilt(i, lights[i].getTilt());
			setLightSpread(i, lights[i].getSpread());
			setLightExponent(i, lights[i].getIntensity());
			setLightRadius(i, lights[i].getRadius());
			// Selection is matched by reference, not by id; if no light is the selected one,
			// selectedLight keeps whatever value it had before.
			if (lights[i] == currentLight)
			{
				selectedLight = i;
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
			axesFrame = null;
			return;
		}
		Scene3DCanvas scene = (Scene3DCanvas)chart;
		axesFrame = (scene.getAxesFrame());
		if (axesFrame != null)
		{
			CubeView cube = axesFrame;
			labels = (cube.getLabels());
			faceEnabled = cube.faceEnabled;
			setAxisMode(cube.viewMode);
			setFlagOption(autoscale,(cube.autoScale));
			setFlagOption(showAxesNumbers,(cube.numbersVisible));
			setFlagOption(showAxesLabels,(cube.visible));
			setRulerCount(cube.planeCount);
			PlotChart [] planes = cube.planes;
			if (planes != null)
			{
				// Loops to rulerCount, which setRulerCount just set from cube.planeCount, so the
				// planes array must hold at least that many entries.
				for (int i = 0; i < rulerCount; i += 1)
				{
					setRulerName(i, planes[i].getTitle());
					setRulerLabel(i, planes[i].showTitle);
					setRulerNumbers(i, planes[i].showTickLabels);
					setRulerMode(i, planes[i].fixedSteps ? 0 : 1);
					setRulerColor(i, planes[i].chartColor);
					setRulerThickness(i, planes[i].markerSize);
					setRulerMajorGrid (i, planes[i].showMajorGrid);
					setRulerMinorGrid (i, planes[i].showMinorGrid);
					setRulerMajorTicks(i, planes[i].majorTicks);
					setRulerMinorTicks(i, planes[i].minorTicks);
					setRulerActive(i, planes[i].isActive());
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
		// camera loop has run.
		chart.setUpdateEnabled(false);
		if (boxColor != null)
		{
			chart.setBoundsColor(boxColor);
		}
		chart.setBoxLineWidth(boxLineWidth);
		chart.setScaleVector(viewVector);
		chart.setAntiAliasing((hasOption(antiAlias)));
		chart.setAnimating((hasOption(autoRotate)));
		if (background != null)
		{
			chart.setBackgroundColor(background);
		}
		chart.setBackgroundImageFit(backgroundImageFit);
		chart.setBackgroundImagePath(backgroundImagePath);
		chart.setBackgroundImage(backgroundImage);
		chart.setBackgroundImageEnabled(hasOption(backgroundImageEnabled));
		// Each setFlag mask here matches the hasFlag mask read into the same flag in loadFrom: 4
		// for snap, 16384 for toggle, 16 for changed, 1 for keep, 256 for data, 2048 for stats.
		chart.setFlag(4L,(hasOption(showBorder)));
		chart.setShowCamera((hasOption(showCamera)));
		chart.setFlag(16384L,(hasOption(center)));
		chart.setBoundsClipping((hasOption(clipRange)));
		chart.setShowCopyright((hasOption(showCopyright)));
		chart.setFlag(16L,(hasOption(showCross)));
		chart.setDepthCueing((hasOption(depthCue)));
		chart.setObjectMode((hasOption(directSelect)));
		chart.setDoubleBuffering((hasOption(doubleBuffer)));
		chart.setFlag(1L,(hasOption(drawing)));
		chart.setEdgeAura((hasOption(edgeAura)));
		if (foreground != null)
		{
			chart.setForegroundColor(foreground);
		}
		chart.setFrameImageFit(foregroundImageFit);
		chart.setFrameImagePath(foregroundImagePath);
		chart.setFrameImage(foregroundImage);
		chart.setFrameImageEnabled(hasOption(foregroundImageEnabled));
		chart.setFlag(256L,hasOption(showInfo));
		chart.setApplicationFlag((hasOption(localTransform)));
		chart.setMagnet((hasOption(magnet)));
		chart.setFlag(2048L,(hasOption(single)));
		chart.setDepthSorting((hasOption(sorting)));
		chart.setTitleVisible((hasOption(showTitle)));
		chart.setDepthBuffer((hasOption(zBuffer)));
		chart.setShowCamera((hasOption(showCamera)));
		chart.setBoundsClipping((hasOption(clipRange)));
		chart.setDefaultTool(majorMode);
		chart.setTransformMode(transformMode);
		chart.setDepth(rangeIndex);
		for (int i = 0; i < 3; i += 1)
		{
			chart.setAxisBounds(i, getRange(i));
		}
		// The fit on load is only ever switched off here, and only when both overlaid and scaled
		// are clear, so the stored cameras stay; it is never switched back on.
		if (!hasOption(centerOnApply) && !hasOption(fitOnApply))
		{
			chart.setFitOnLoad(false);
		}
		for (int i = 0; i < cameraCount; i += 1)
		{
			// A camera id that the chart does not have yet is selected first, which creates it,
			// before getProjection looks the camera up by that id.
			if (!chart.hasProjection(cameraProjections[i]))
			{
				chart.selectProjection(cameraProjections[i]);
			}
			OrientationViewer camera = chart.getProjection(cameraProjections[i]);
			if (cameraNames[i] != null)
			{
				camera.setName(cameraNames[i]);
			}
			camera.setTranslation(cameraInterests[i]);
			camera.setPosition(cameraPositions[i]);
			camera.setScale(cameraFieldsOfView[i]);
			camera.setRotationAngle(cameraRolls[i]);
			camera.setNeedsRedraw(cameraClipping[i]);
			camera.setMaxLimit(cameraNear[i]);
			camera.setMinLimit(cameraFar[i]);
			// The camera is passed to its own update only after all of its fields are set, so the
			// notification sees the final state.
			camera.update(camera);
		}
		chart.selectProjection(selectedCamera);
		chart.setUpdateEnabled(true);
		chart.setShowBoundingBox(hasOption(showBoundingBox));
		chart.setShowFrame((hasOption(showFrame)));
		chart.setShowGrid((hasOption(xyGrid)));
		Curve lightToSelect = null;
		// The chart's lights are removed before the stored ones are rebuilt and added.
		chart.removeLights();
		for (int i = 0; i < lightCount; i += 1)
		{
			// Each light gets a new Curve built from its stored type; none of the existing light
			// objects are reused.
			Curve light = new Curve(chart, getLightType(i));
			if (lightNames[i] != null)
			{
				light.setName(lightNames[i]);
			}
			light.setPosition(lightPositions[i]);
			light.setTarget(lightInterests[i]);
			light.setColor(lightColors[i]);
			light.setLit(lightSwitches[i]);
			light.setActive(lightVisible[i]);
			light.setAmbient(lightIntensities[i]);
			light.setTilt(lightTilts[i]);
			light.setSpread(lightSpreads[i]);
			light.setIntensity(lightExponents[i]);
			light.setRadius(lightRadii[i]);
			chart.addLight(light);
			if (i == selectedLight)
			{
				lightToSelect = light;
			}
		}
		// Only the light whose index equals selectedLight is reselected; if the index is out of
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
		if (hasOption(centerOnApply))
		{
			chart.centerView();
		}
		if (hasOption(fitOnApply))
		{
			chart.fitToBounds();
		}
		// Each camera is saved as its home view in a second pass, after the centre and fit, so the
		// saved view is the final one.
		for (int i = 0; i < cameraCount; i += 1)
		{
			chart.getProjection(cameraProjections[i]).resetDefaults();
		}
		if (chart instanceof Scene3DCanvas)
		{
			Scene3DCanvas scene = (Scene3DCanvas)chart;
			// planar is the same bit as showAxes, so the axes show only when the showAxes flag is set
			// and axisMode is not -1; the result is also written back through setShowAxes.
			boolean axesShown = axisMode != -1 && hasOption(planar);
			if (axesShown)
			{
				CubeView cube = scene.getAxesFrame();
				if (cube != null && rulerCount > 0)
				{
					cube.rebuild();
					if (faceEnabled != null)
					{
						// Face flags are copied only when at least six are present; a shorter
						// array leaves the cube's faces as rebuild left them.
						if (faceEnabled.length >= 6)
				        {
				    		for (int i = 0; i < 6; i += 1)
				    		{
				    			cube.faceEnabled[i] = faceEnabled[i];
				    		}
				        }
					}
					cube.planeCount = (rulerCount);
					if (labels != null)
					{
						cube.setLabels(labels);
					}
					cube.setVisible(hasOption(showAxesLabels));
					cube.setNumbersVisible(hasOption(showAxesNumbers));
					cube.setViewMode(axisMode);
					cube.autoScale = hasOption(autoscale);
					PlotChart [] planes = cube.planes;
					if (planes != null)
					{
						for (int i = 0; i < rulerCount; i += 1)
						{
							String nm = rulerNames[i];
							// A null or empty name keeps the title the plane already has.
							if (nm != null && !"".equals(nm))
							{
								planes[i].setTitle(rulerNames[i]);
							}
							planes[i].showTitle = rulerLabels[i];
							planes[i].showTickLabels = rulerNumbers[i];
							planes[i].setScaleMode(rulerModes[i]);
							// A ruler without a colour keeps the colour its plane has.
							if (rulerColors[i] != null)
							{
								planes[i].setLineColor(rulerColors[i]);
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
		setFlagOption(antiAlias,false);
		setFlagOption(centerOnApply,false);
		setFlagOption(fitOnApply,false);
		setFlagOption(autoRotate,false);
		setFlagOption(showAxes,false);
		setFlagOption(autoscale,true);
		setFlagOption(showAxesNumbers,true);
		setFlagOption(showAxesLabels,true);
		setFlagOption(backgroundImageEnabled,false);
		setFlagOption(showBoundingBox,false);
		setFlagOption(showCamera,false);
		setFlagOption(showBorder,true);
		setFlagOption(center,false);
		setFlagOption(clipRange,false);
		setFlagOption(showCopyright,false);
		setFlagOption(showCross,false);
		setFlagOption(depthCue,true);
		setFlagOption(directSelect,false);
		setFlagOption(doubleBuffer,true);
		setFlagOption(drawing,true);
		setFlagOption(edgeAura,false);
		setFlagOption(foregroundImageEnabled,false);
		setFlagOption(showFrame,false);
		setFlagOption(showInfo,false);
		setFlagOption(lighting,false);
		setFlagOption(localTransform,false);
		setFlagOption(magnet,false);
		setFlagOption(single,false);
		setFlagOption(sorting,true);
		setFlagOption(showTitle,false);
		setFlagOption(displayVisible,true);
		setFlagOption(xyGrid,false);
		setFlagOption(xzGrid,false);
		setFlagOption(yzGrid, false);
		setFlagOption(zBuffer,false);
		// dimension sets the vector length used when the camera arrays are resized, so it has to be
		// set before any camera is added.
		dimension = 3;
		majorMode = 0;
		transformMode = 0;
		// Default axis labels are x, y and z, one per axis in the 0..2 range that setRange
		// accepts.
		labels = new String [] {"x","y","z"};
		axisMode = 2;
		faceEnabled = new boolean [6];
	    boxLineWidth = 1.0;
	    // -1 means no range has been set yet; setRange changes it to 0 on the first valid call.
	    rangeIndex = -1;
		lightingMode = 0;
		backgroundImageFit = 3;
		foregroundImageFit = 2;
	}
	public void setRulerMajorGrid(int index, boolean set)
	{
		if (!ensureRuler(index))
		{
			return;
		}
		rulerMajorGrids[index] = set;
	}
	public void setRulerNumbers(int index, boolean set)
	{
		if (!ensureRuler(index))
		{
			return;
		}
		rulerNumbers[index] = set;
	}
	public void setRulerLabel(int index, boolean set)
	{
		if (!ensureRuler(index))
		{
			return;
		}
		rulerLabels[index] = set;
	}
	public void setRulerMajorTicks(int index, boolean set)
	{
		if (!ensureRuler(index))
		{
			return;
		}
		rulerMajorTicks[index] = set;
	}
	public void setRulerMinorGrid(int index, boolean set)
	{
		if (!ensureRuler(index))
		{
			return;
		}
		rulerMinorGrids[index] = set;
	}
	public void setRulerMode(int index, int mode)
	{
		if (!ensureRuler(index))
		{
			return;
		}
		rulerModes[index] = mode;
	}
	public void setRulerMinorTicks(int index, boolean set)
	{
		if (!ensureRuler(index))
		{
			return;
		}
		rulerMinorTicks[index] = set;
	}
	/**
	 * A negative index is rejected; an index past the end grows every ruler array to index + 1, so
	 * a single setter call can extend the list.
	 */
	private boolean ensureRuler(int index)
	{
		if (index < 0)
		{
			return false;
		}
		if (index >= rulerCount)
		{
			setRulerCount(index + 1);
		}
		else
		{
			return true;
		}
		return true;
	}
	public void setRulerName(int index, String name)
	{
		if (!ensureRuler(index))
		{
			return;
		}
		rulerNames[index] = name;
	}
	public void setRulerColor(int index, Color color)
	{
		if (!ensureRuler(index))
		{
			return;
		}
		rulerColors[index] = color;
	}
	public void setRulerThickness(int index, double thickness)
	{
		if (!ensureRuler(index))
		{
			return;
		}
		rulerThicknesses[index] = thickness;
	}
	public void setRulerActive(int index, boolean set)
	{
		if (!ensureRuler(index))
		{
			return;
		}
		rulerActive[index] = set;
	}
	public void setRulerCount(int count)
	{
		if (count < 0)
		{
			return;
		}
		if (count == this.rulerCount)
		{
			return;
		}
		this.rulerCount = count;
		rulerModes = ArrayUtils.resize(rulerModes, this.rulerCount);
		rulerColors = ColorUtil.resize(rulerColors, this.rulerCount);
		rulerThicknesses = ArrayUtils.resize(rulerThicknesses, this.rulerCount);
		rulerNames = ArrayUtils.resize(rulerNames, this.rulerCount);
		rulerLabels = ArrayUtils.resize(rulerLabels, this.rulerCount);
		rulerNumbers = ArrayUtils.resize(rulerNumbers, this.rulerCount);
		rulerMajorGrids = ArrayUtils.resize(rulerMajorGrids, this.rulerCount);
		rulerMinorGrids = ArrayUtils.resize(rulerMinorGrids, this.rulerCount);
		rulerMajorTicks = ArrayUtils.resize(rulerMajorTicks, this.rulerCount);
		rulerMinorTicks = ArrayUtils.resize(rulerMinorTicks, this.rulerCount);
		rulerActive = ArrayUtils.resize(rulerActive, this.rulerCount);
		// Growing or shrinking resets the visible and label and number flags of every ruler, not just new
		// ones, to the current showAxesLabels and showAxesNumbers options.
		for (int i = 0; i < rulerCount; i += 1)
		{
			setRulerLabel(i, hasOption(showAxesLabels));
			setRulerNumbers(i, hasOption(showAxesNumbers));
		}
	}
	private boolean ensureCamera(int index)
	{
		if (index < 0)
		{
			return false;
		}
		if (index >= cameraCount)
		{
			setCameraCount(index + 1);
		}
		else
		{
			return true;
		}
		return true;
	}
	public void setCameraName(int index, String name)
	{
		if (!ensureCamera(index))
		{
			return;
		}
		cameraNames[index] = name;
	}
	public void setCameraProjection(int index, int id)
	{
		if (!ensureCamera(index))
		{
			return;
		}
		cameraProjections[index] = id;
	}
	public void setCameraPosition(int index, Vector3 v)
	{
		if (!ensureCamera(index))
		{
			return;
		}
		// The value is copied into the existing vector, so later changes to v do not reach this
		// style; the light setters below store the reference instead.
		cameraPositions[index].copy(v);
	}
	public void setCameraInterest(int index, Vector3 v)
	{
		if (!ensureCamera(index))
		{
			return;
		}
		cameraInterests[index].copy(v);
	}
	public void setCameraFieldOfView(int index, double fieldOfView)
	{
		if (!ensureCamera(index))
		{
			return;
		}
		cameraFieldsOfView[index] = fieldOfView;
	}
	public void setCameraRoll(int index, double roll)
	{
		if (!ensureCamera(index))
		{
			return;
		}
		cameraRolls[index] = roll;
	}
	public void setCameraClipping(int index, boolean clipping)
	{
		if (!ensureCamera(index))
		{
			return;
		}
		cameraClipping[index] = clipping;
	}
	public void setCameraNear(int index, double near)
	{
		if (!ensureCamera(index))
		{
			return;
		}
		cameraNear[index] = near;
	}
	public void setCameraFar(int index, double far)
	{
		if (!ensureCamera(index))
		{
			return;
		}
		cameraFar[index] = far;
	}
	public void setCameraCount(int count)
	{
		if (count < 0)
		{
			return;
		}
		if (count == this.cameraCount)
		{
			return;
		}
		this.cameraCount = count;
		cameraNames = ArrayUtils.resize(cameraNames, this.cameraCount);
		cameraProjections = ArrayUtils.resize(cameraProjections, this.cameraCount);
		// Camera vectors are sized to dimension; with the default dimension of 3, each position and interest holds
		// three components.
		cameraPositions = Vector3.resize(cameraPositions, this.cameraCount,dimension);
		cameraInterests = Vector3.resize(cameraInterests, this.cameraCount,dimension);
		cameraFieldsOfView = ArrayUtils.resize(cameraFieldsOfView, this.cameraCount);
		cameraRolls = ArrayUtils.resize(cameraRolls, this.cameraCount);
		cameraClipping = ArrayUtils.resize(cameraClipping, this.cameraCount);
		cameraNear = ArrayUtils.resize(cameraNear, this.cameraCount);
		cameraFar = ArrayUtils.resize(cameraFar, this.cameraCount);
	}
	private boolean ensureLight(int index)
	{
		if (index < 0)
		{
			return false;
		}
		if (index >= lightCount)
		{
			setLightCount(index + 1);
		}
		else
		{
			return true;
		}
		return true;	
	}
	/**
	 * Returns the colour of the first light of type 0, combined with that light's intensity as alpha;
	 * Color.black is used when no such light exists.
	 */
	public Color getAmbientLightColor()
	{
		for (int i = 0; i < lightCount; i += 1)
		{
			if (getLightType(i) == 0)
			{
				return ColorUtil.darken(lightColors[i],lightIntensities[i]);
			}
		}
		return Color.black;
	}
	public void setAmbientLightColor(Color color)
	{
		for (int i = 0; i < lightCount; i += 1)
		{
			if (getLightType(i) == 0)
			{
				setLightColor(i, color);
				return;
			}
		}
	}
	public void setLightCount(int count)
	{
		if (count < 0)
		{
			return;
		}
		if (count == this.lightCount)
		{
			return;
		}
		this.lightCount = count;
		lightNames = ArrayUtils.resize(lightNames, this.lightCount);
		lightTypes = ArrayUtils.resize(lightTypes, this.lightCount);
		lightPositions = Vector3.resize(lightPositions, this.lightCount);
		lightInterests = Vector3.resize(lightInterests, this.lightCount);
		lightColors = ColorUtil.resize(lightColors, this.lightCount);
		// New lights start switched on, not visible, with intensity 0.8 and exponent 10.0; other fields take the
		// resize default.
		lightSwitches = ArrayUtils.resize(lightSwitches, this.lightCount, true);
		lightVisible = ArrayUtils.resize(lightVisible, this.lightCount,false);
		lightIntensities = ArrayUtils.resize(lightIntensities, this.lightCount,0.8);
		lightTilts = ArrayUtils.resize(lightTilts, this.lightCount);
		lightSpreads = ArrayUtils.resize(lightSpreads, this.lightCount);
		lightExponents = ArrayUtils.resize(lightExponents, this.lightCount, 10.0);
		lightRadii = ArrayUtils.resize(lightRadii, this.lightCount);
	}
	public void setLightColor(int index, Color color)
	{
		if (!ensureLight(index))
		{
			return;
		}
		lightColors[index] = color;
	}
	public void setLightName(int index, String name)
	{
		if (!ensureLight(index))
		{
			return;
		}
		lightNames[index] = name;
	}
	public void setLightSwitch(int index, boolean on)
	{
		if (!ensureLight(index))
		{
			return;
		}
		lightSwitches[index] = on;
	}
	public void setLightVisible(int index, boolean dashed)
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
	public void setLightIntensity(int index, double intensity)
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
	public void setLightExponent(int index, double exponent)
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
	public void setLightType(int index, int id)
	{
		if (!ensureLight(index))
		{
			return;
		}
		lightTypes[index] = id;
	}
	public int getLightType(int index)
	{
		// Unlike the setters this does no bounds check, so an index outside 0..lightCount-1 throws.
		return lightTypes[index];
	}
	public void setLightPosition(int index, Vector3 v)
	{
		if (!ensureLight(index))
		{
			return;
		}
		lightPositions[index] = v;
	}
	public void setLightInterest(int index, Vector3 v)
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
		// these two options also apply to every ruler
		switch (opt)
		{
			case showAxesLabels:
				for (int i = 0; i < rulerCount; i += 1)
				{
					setRulerLabel(i, on);
				}
				break;
			case showAxesNumbers:
				for (int i = 0; i < rulerCount; i += 1)
				{
					setRulerNumbers(i, on);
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
	public void setLightingModel(String focusName)
	{
		lightingMode = Curve.indexOfMode(focusName);
	}
	/**
	 * A null array is ignored and leaves the current flags in place, unlike setLabels, which
	 * clears its field on null.
	 */
	public void setFaceEnabled(boolean flags[])
	{
		if (flags == null)
		{
			return;
		}
		this.faceEnabled = flags.clone();
	}
	public final static int antiAlias = 1;
	public final static int centerOnApply = 2;
	public final static int fitOnApply = 3;
	public final static int autoRotate = 4;
	public final static int showAxes = 5;
	public final static int showAxesNumbers = 6;
	public final static int showAxesLabels = 9;
	public final static int autoscale = 41;
	public final static int backgroundImageEnabled = 10;
	public final static int showBoundingBox = 12;
	public final static int showCamera = 35; 
	public final static int drawing = 17;
	public final static int showBorder = 11;
	public final static int center = 13;
	public final static int clipRange = 36;
	public final static int showCopyright = 34;
	public final static int showCross = 14;
	public final static int depthCue = 15;
	public final static int directSelect = 32;
	public final static int doubleBuffer = 16;
	public final static int edgeAura = 18;
	public final static int foregroundImageEnabled = 19;
	public final static int showFrame = 20;
	public final static int showInfo = 21;
	public final static int lighting = 22;
	public final static int localTransform = 31;
	public final static int magnet = 23;
	public final static int xzGrid = 28;
	public final static int single = 24;
	public final static int displayVisible = 26;
	public final static int sorting = 25;
	public final static int showTitle = 33;
	public final static int zBuffer = 30;
	public final static int yzGrid = 29;
	public final static int xyGrid = 27;
	/**
	 * planar shares the showAxes bit, so setting one sets the other.
	 */
	public final static int planar = showAxes; 
	public int dimension;
	public int majorMode;
	public int transformMode;
	public Vector3 [] cameraPositions;
	public Vector3 [] cameraInterests;
	public String [] lightNames;
	public Vector3 [] lightPositions;
	public Vector3 [] lightInterests;
	public Color [] lightColors;
	public Color [] rulerColors;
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
	public String [] rulerNames;
	public String [] labels;
	public int lightCount;
	public int cameraCount;
	public int rulerCount;
	public int lightingMode;
	public int selectedCamera;
	public int selectedLight;
	public int axisMode;
	public int backgroundImageFit;
	public int foregroundImageFit;
	public Image foregroundImage;
	public Image backgroundImage;
	public double boxLineWidth;
	public Color background;
	public Color foreground;
	public Color boxColor;
	public String backgroundImagePath;
	public String foregroundImagePath;
	public Point origin;
	public Dimension size;
	public CubeView axesFrame;
	public int rangeIndex;
	public Vector3 viewVector;
	public String name;
}
