/*
 * Reads an XML document that describes one or more chart displays and turns each display element
 * into a ChartStyle. parseDisplaysFromSource opens a reader and closes it afterwards.
 * parseDisplays parses that reader into a node tree, and buildDisplays walks the tree. For each
 * display, buildDisplays first applies the flat on/off attributes through setFlagFromAttr, then
 * reads the optional child nodes: axes, bndbox, clipRange, cameras, lights, transform, background,
 * foreground and window. Structural problems produce a null result. Malformed numbers in some
 * attributes can throw instead.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.IOException;


public class ViewStateParser {
   /**
    * Null-tolerant, case-insensitive equality. A null first argument gives false, and so does a
    * null second argument, because equalsIgnoreCase(null) is false. For example, ("Show", "show")
    * gives true.
    */
   public static boolean matchesIgnoreCase(String a, String b) {
      if (a == null) {
	 return false;
      }
      if (a.equalsIgnoreCase(b)) {
	 return true;
      }
      return false;
   }

   /**
    * True only when the attribute exists and equals value, ignoring case. A missing attribute
    * gives false, so callers that negate the result get true by default.
    */
   public static boolean attrMatches(XmlNode item, String name, String value) {
      return matchesIgnoreCase(item.getAttribute(name), value);
   }


   /**
    * Returns null when the reader is null or the XML cannot be parsed into a tree. Otherwise the
    * tree goes to buildDisplays, whose result, null included, is returned as is. The reader is not
    * closed here.
    */
   public final ChartStyle[] parseDisplays(BufferedReader in) {
      if (in == null)   return null;

      TreeUtil tree = Scene.parseXml(in);
      if (tree == null)   return null;

      return buildDisplays(tree);
   }


   /**
    * The reader is closed in the finally block whether parsing returns normally or throws, so
    * callers of this method need not close it. A source that cannot be opened gives null.
    */
   public final ChartStyle[] parseDisplaysFromSource(String source) {
      BufferedReader in = Scene.openReader(source);
      if (in == null)   return null;

      try {
	 return parseDisplays(in);
      } finally {
	 // A failure to close is swallowed so that it cannot replace the parsed result or an exception
	 // already in flight.
	 try {
	    in.close();

	 } catch (IOException ioe) {}
      }
   }

   /**
    * Returns null unless the root element is named jv-disp (case-insensitive), has a displays
    * child, and that child holds at least one display element. Otherwise it returns one ChartStyle
    * per display, in document order. Settings that are absent from the XML leave the ChartStyle
    * defaults in place.
    */
   public final ChartStyle[] buildDisplays(TreeUtil tree) {
      XmlNode root = tree.root;
      if (root == null)   return null;

      if (root.name == null)   {
	 return null;
      }
      if (!root.name.equalsIgnoreCase("jv-disp"))   {
	 return null;
      }
      
      // Compares the DTD version of the document with the built-in one; the outcome is not used.
      XmlNode[] meta = TreeUtil.findAll(root, "meta");
      if (meta != null && meta.length > 0) {
	 for (int md = 0; md < meta.length; md++) {
	    String txt = meta[md].getAttribute("dtd");
	    if (txt != null) {
	       String[] parts = StringUtil.split(txt, '.');
	       if (parts != null && parts.length > 0) {
		  int[] dtdVersion = new int[parts.length];
		  for (int p = 0; p < parts.length; p++) {
		     dtdVersion[p] = Integer.parseInt(parts[p]);
		  }
		  int[] version;
		  int skip = 12;
		  switch (skip) {
		  case 11:
		     version = StringTable.version;
		     break;
		  case 12:
		     version = StringTable.privateversion;
		     break;
		  default:
		     version = null;
		     break;
	          }
	          int n = 1;
		  for (int p = 0; p < Math.min(n, parts.length); p++) {
		     if (version[p] != dtdVersion[p]) {
			if (version[p] > dtdVersion[p]) {

			} else {

			}
			p = 999999;
		     }
		  }
	       }
	    }
	 }
      }

      XmlNode child, node= null;

      String versionText = null, versionType = null;
      node = TreeUtil.find(root, "version");
      if (node == null) {
	 versionText = "0.0";
	 versionType = "dump";

      } else {
	 versionText = node.getText();
	 versionType = node.getAttribute("type");
      }
                       
      XmlNode displaysNode = TreeUtil.find(root, "displays");
      if (displaysNode == null)   return null;

      // Passed to each position and interest vector lookup for cameras and lights below.
      String[] tagList = new String[] { "tag", "name" };

      XmlNode[] displays = TreeUtil.findAll(displaysNode, "display");
      if (displays == null || displays.length == 0)   return null;

      // The array length equals the display count, and each slot gets a fresh ChartStyle, so no
      // settings carry over from one display to the next.
      ChartStyle[] result = new ChartStyle[displays.length];
      for (int i = 0; i < displays.length; i++) {
	 result[i] = new ChartStyle();

         result[i].name = displays[i].getAttribute("name");

         // Each flat attribute maps to a numbered flag. A missing attribute keeps the default,
         // "show" sets the flag true, and any other value sets it false.
         setFlagFromAttr(result[i], 1, displays[i].getAttribute("antiAlias"));
         setFlagFromAttr(result[i], 4, displays[i].getAttribute("autoRotate"));
         setFlagFromAttr(result[i], 5, displays[i].getAttribute("axes"));
         setFlagFromAttr(result[i], 6, displays[i].getAttribute("axesLabel"));
         setFlagFromAttr(result[i], 11, displays[i].getAttribute("border"));
         setFlagFromAttr(result[i], 12, displays[i].getAttribute("boundingBox"));
         setFlagFromAttr(result[i], 13, displays[i].getAttribute("center"));
         setFlagFromAttr(result[i], 34, displays[i].getAttribute("copyright"));
         setFlagFromAttr(result[i], 14, displays[i].getAttribute("cross"));
         setFlagFromAttr(result[i], 15, displays[i].getAttribute("depthcue"));
         setFlagFromAttr(result[i], 16, displays[i].getAttribute("doubleBuffer"));
         setFlagFromAttr(result[i], 17, displays[i].getAttribute("drawing"));
         setFlagFromAttr(result[i], 18, displays[i].getAttribute("edgeAura"));
         setFlagFromAttr(result[i], 20, displays[i].getAttribute("frame"));
         setFlagFromAttr(result[i], 21, displays[i].getAttribute("info"));
         setFlagFromAttr(result[i], 23, displays[i].getAttribute("magnet"));
         setFlagFromAttr(result[i], 24, displays[i].getAttribute("single"));
         setFlagFromAttr(result[i], 25, displays[i].getAttribute("sorting"));
         setFlagFromAttr(result[i], 33, displays[i].getAttribute("title"));
         setFlagFromAttr(result[i], 26, displays[i].getAttribute("visible"));
         setFlagFromAttr(result[i], 27, displays[i].getAttribute("xyGrid"));
         setFlagFromAttr(result[i], 28, displays[i].getAttribute("xzGrid"));
         setFlagFromAttr(result[i], 29, displays[i].getAttribute("yzGrid"));
         setFlagFromAttr(result[i], 30, displays[i].getAttribute("zBuffer"));

         XmlNode axesNode = TreeUtil.find(displays[i], "axes");
         if (axesNode != null) {
            String value = axesNode.getAttribute("longHash");
            // Only a value of exactly six characters is used. Each position becomes true when its
            // character is t in either case, so "TtFfTF" gives true, true, false, false, true,
            // false. Any other length is ignored.
            if (value != null && value.length() == 6) {
               boolean[] raw = new boolean[6];
               value = value.toLowerCase();
               for (int l = 0; l < 6; l++) {
                  raw[l] = (value.charAt(l) == 't');
               }
               result[i].setFaceEnabled(raw);
            }
            // The dimension defaults to 3 and becomes 2 only when dim is "2". It decides which
            // axis mode is chosen below.
            int dim = 3;
            value = axesNode.getAttribute("dim");
            if (value != null && value.equalsIgnoreCase("2")) {
               dim = 2;
            }
            value = axesNode.getAttribute("visible");
            // The nested visible attribute can only turn flag 5 on. It never clears a value set by
            // the flat axes attribute.
            if (value != null && value.equalsIgnoreCase("show")) {
               result[i].setFlagOption(5, true);
            }
            // Only "hide" is acted on, and it clears flag 41. Any other value leaves the flag as
            // it is.
            value = axesNode.getAttribute("autoConfigure");
            if (value != null && value.equalsIgnoreCase("hide")) {
               result[i].setFlagOption(41, false);
            }
            // Axis mode table: bndbox gives 9 in 2D and 2 in 3D. center gives 0 in 3D, and 3, 4 or
            // 5 for span xy, yz or zx in 2D. corner gives 1 in 3D, and 6, 7 or 8 in 2D. For
            // example, type corner with dim 2 and no span uses span xy and gives 6. An unknown
            // type, or an unknown span in 2D, leaves the mode unset.
            String type = axesNode.getAttribute("type");
            if (type != null) {
               String span = axesNode.getAttribute("span");
               if (span == null) {
                  span = "xy";
               }
               if (type.equalsIgnoreCase("bndbox")) {
                  if (dim == 2) {
                     result[i].setAxisMode(9);
                  } else {
                     result[i].setAxisMode(2);
                  }

               } else if (type.equalsIgnoreCase("center")) {
                  if (dim == 2) {
                     if (span.equalsIgnoreCase("xy")) {
                        result[i].setAxisMode(3);

                     } else if (span.equalsIgnoreCase("yz")) {
                        result[i].setAxisMode(4);

                     } else if (span.equalsIgnoreCase("zx")) {
                        result[i].setAxisMode(5);
                     }
                  } else {
                     result[i].setAxisMode(0);
                  }
               } else if (type.equalsIgnoreCase("corner")) {
                  if (dim == 2) {
                     if (span.equalsIgnoreCase("xy")) {
                        result[i].setAxisMode(6);

                     } else if (span.equalsIgnoreCase("yz")) {
                        result[i].setAxisMode(7);

                     } else if (span.equalsIgnoreCase("zx")) {
                        result[i].setAxisMode(8);
                     }
                  } else {
                     result[i].setAxisMode(1);
                  }
               }
            }
            XmlNode[] rulers = TreeUtil.findAll(axesNode, "ruler");
            if (rulers != null) {
               // The count is set before any per-ruler setter runs, and those setters use indices
               // 0 to count-1.
               int count = rulers.length;
               result[i].setRulerCount(count);
               for (int ri = 0; ri < count; ri++) {
                  value = rulers[ri].getAttribute("name");
                  if (value != null) {
		     result[i].setRulerName(ri, value);
                  }
                  value = rulers[ri].getAttribute("mode");
                  if (value != null) {
                     if (value.equalsIgnoreCase("fixed")) {
			result[i].setRulerMode(ri, 0);

                     } else if (value.equalsIgnoreCase("partitioned")) {
			result[i].setRulerMode(ri, 1);
                     }
                  }
		  // The label and both grid settings default to off and turn on only with "show". Numbers
		  // and both tick settings default to on and turn off only with "hide".
		  result[i].setRulerLabel(ri, attrMatches(rulers[ri], "label", "show"));
		  result[i].setRulerNumbers(ri, !attrMatches(rulers[ri], "numbers", "hide"));
		  result[i].setRulerMajorGrid(ri, attrMatches(rulers[ri], "hashsNormal", "show"));
		  result[i].setRulerMinorGrid(ri, attrMatches(rulers[ri], "hashsUp", "show"));
		  result[i].setRulerMajorTicks(ri, !attrMatches(rulers[ri], "ticksMajor", "hide"));
		  result[i].setRulerMinorTicks(ri, !attrMatches(rulers[ri], "ticksMinor", "hide"));
		  result[i].setRulerActive(ri, !attrMatches(rulers[ri], "ticksMinor", "hide"));
		  Color color = Scene.readChildColor(rulers[ri], "color");
		  if (color != null) {
		     result[i].setRulerColor(ri, color);
		  }
                  // A thickness of 0 is not applied, so the ruler keeps its default width.
                  double thickness = TreeUtil.getDouble(rulers[ri], "thickness");
                  if (thickness != 0) {
		     result[i].setRulerThickness(ri, thickness);
                  }
               }
            }
         }

         child = TreeUtil.find(displays[i], "bndbox");
         // As with the axes node, the nested visible="show" can only set flag 12 on top of the
         // flat "boundingBox" attribute. A thickness of 0 is not applied, so the box line width
         // keeps its default.
         if (child != null) {
            String value = child.getAttribute("visible");
            if (value != null && value.equalsIgnoreCase("show")) {
               result[i].setFlagOption(12, true);
            }
            Color color = Scene.readChildColor(child, "color");
            if (color != null) {
               result[i].boxColor = color;
            }
            double thickness = TreeUtil.getDouble(child, "thickness");
            if (thickness != 0) {
               result[i].boxLineWidth = thickness;
            }
         }

         node = TreeUtil.find(displays[i], "clipRange");
         if (node != null) {
            String axisNames = "XYZ";
            String value = node.getAttribute("select");
            if (value != null) {
               // The select value is looked up case-sensitively in "XYZ", so "Y" gives 1 and "y"
               // gives 0, because a value that is not found falls back to 0.
               int index = axisNames.indexOf(value);
               if (index < 0)   index = 0;
	       result[i].rangeIndex = index;
            }
            value = node.getAttribute("visible");
            if (value != null && value.equalsIgnoreCase("show")) {
               result[i].setFlagOption(36, true);
            }
            XmlNode[] ranges = TreeUtil.findAll(node, "range");
            if (ranges != null && ranges.length > 0) {
               for (int r = 0; r < ranges.length; r++) {
                  value = ranges[r].getAttribute("type");
                  // A range with no type, or an unknown type, is stored at its position in the
                  // list. For example, the third untyped range goes to index 2.
                  int index = (value == null) ? -1 : axisNames.indexOf(value);
                  if (index < 0)   index = r;
                  Vector3 rangeVec = Scene.parseVector(ranges[r], null);
                  // Only vectors of exactly two components are applied. Any other size is skipped
                  // silently.
                  if (rangeVec != null && rangeVec.size() == 2) {
		     result[i].setRange(index, rangeVec.data);
                  }
               }
            }
         }

         node = TreeUtil.find(displays[i], "cameras");
         if (node != null) {
            String selected = node.getAttribute("select");
	    int viewIndex = -1;
	    // The selected camera is matched exactly against each view name, or against the view name
	    // followed by " Projection". The first match wins, and no match selects index 0.
	    for (int s = 0; selected != null && s < OrientationViewer.viewNames.length; s++) {
	       if (selected.equals(OrientationViewer.viewNames[s])) {
		  viewIndex = s;
		  break;
	       }
	       if (selected.equals(OrientationViewer.viewNames[s]+" Projection")) {
		  viewIndex = s;
		  break;
	       }
	    }
	    if (viewIndex == -1) {
               viewIndex = 0;
	    }
            result[i].selectedCamera = viewIndex;

            XmlNode[] camList = TreeUtil.findAll(node, "camera");
            if (camList != null) {
               // The count is set before the per-camera setters, which use indices 0 to count-1.
               result[i].setCameraCount(camList.length);
               for (int ri = 0; ri < camList.length; ri++) {
                  String name = camList[ri].getAttribute("name");
                  if (name != null) {
                     result[i].setCameraName(ri, name);
		  }
                  String projection = camList[ri].getAttribute("projection");
		  // Reset for each camera so that one camera's projection cannot leak into the next. The
		  // lookup rules are the same as for the selected camera.
		  viewIndex = -1;
		  for (int s = 0; projection != null && s < OrientationViewer.viewNames.length; s++) {
		     if (projection.equals(OrientationViewer.viewNames[s])) {
			viewIndex = s;
			break;
		     }
		     if (projection.equals(OrientationViewer.viewNames[s]+" Projection")) {
			viewIndex = s;
			break;
		     }
		  }
		  if (viewIndex == -1) {
		     viewIndex = 0;
		  }
                  result[i].setCameraProjection(ri, viewIndex);

                  Vector3 vector = Scene.parseVector(camList[ri], "position", tagList);
                  if (vector != null) {
		     result[i].setCameraPosition(ri, vector);
                  }
                  vector = Scene.parseVector(camList[ri], "interest", tagList);
                  if (vector != null) {
		     result[i].setCameraInterest(ri, vector);
                  }
                  double fieldOfView = TreeUtil.getDouble(camList[ri], "fieldOfView");
                  // A field of view of exactly 53.13 is passed on as 0. Every other value,
                  // including 0 from a missing element, is passed as read.
                  if (fieldOfView == 53.13) {
                     fieldOfView = 0;
                  }
                  result[i].setCameraFieldOfView(ri, fieldOfView);

                  // A roll of 0 is not applied, so the camera keeps its default roll.
                  double roll = TreeUtil.getDouble(camList[ri], "roll");
                  if (roll != 0) {
		     result[i].setCameraRoll(ri, roll);
                  }
                  XmlNode clipping = TreeUtil.find(camList[ri], "clipping");
                  if (clipping != null) {
                     String enable = clipping.getAttribute("enable");
                     // Clipping can only be switched on here. Values other than "show" leave the
                     // camera's clipping setting unchanged.
                     if (enable != null && enable.equalsIgnoreCase("show")) {
			result[i].setCameraClipping(ri, true);
                     }
                     double distance = TreeUtil.getDouble(camList[ri], "near");
                     if (distance != 0) {
			result[i].setCameraNear(ri, distance);
                     }
                     distance = TreeUtil.getDouble(camList[ri], "far");
                     if (distance != 0) {
			result[i].setCameraFar(ri, distance);
                     }
                  }
               }
            }
         }

         node = TreeUtil.find(displays[i], "lights");
         if (node != null) {
            String value = node.getAttribute("lightingModel");
            if (value != null) {
	       result[i].setLightingModel(value);
            }
            value = node.getAttribute("select");
            if (value != null) {
               // Integer.parseInt throws NumberFormatException for a non-numeric select value, and
               // the exception propagates out of buildDisplays.
               result[i].selectedLight = Integer.parseInt(value);
            }
            XmlNode[] lights = TreeUtil.findAll(node, "light");
            if (lights != null) {
               // The count is set before the per-light setters, which use indices 0 to count-1.
               result[i].setLightCount(lights.length);
               for (int ri = 0; ri < lights.length; ri++) {
                  value = lights[ri].getAttribute("name");
                  if (value != null) {
		     result[i].setLightName(ri, value);
                  }
                  // ambient, direction, point, spot and shadow map to 0 through 4, ignoring case.
                  // Any other type leaves the light's type unchanged.
                  value = lights[ri].getAttribute("type");
                  if (value != null) {
                     if (value.equalsIgnoreCase("ambient")) {
			result[i].setLightType(ri, 0);

                     } else if (value.equalsIgnoreCase("direction")) {
			result[i].setLightType(ri, 1);

                     } else if (value.equalsIgnoreCase("point")) {
			result[i].setLightType(ri, 2);

                     } else if (value.equalsIgnoreCase("spot")) {
			result[i].setLightType(ri, 3);

                     } else if (value.equalsIgnoreCase("shadow")) {
			result[i].setLightType(ri, 4);
                     }
                  }
                  value = lights[ri].getAttribute("switch");
		  // A light with no switch attribute is on. Any value other than "on" turns it off.
		  result[i].setLightSwitch(ri, value == null || value.equalsIgnoreCase("on"));
                  value = lights[ri].getAttribute("visible");
		  // Unlike switch, visibility defaults to hidden and needs "show".
		  result[i].setLightVisible(ri, value != null && value.equalsIgnoreCase("show"));

                  Vector3 vector = Scene.parseVector(lights[ri], "position", tagList);
                  if (vector != null) {
		     result[i].setLightPosition(ri, vector);
                  }
                  vector = Scene.parseVector(lights[ri], "interest", tagList);
                  if (vector != null) {
		     result[i].setLightInterest(ri, vector);
                  }
                  Color color = Scene.readChildColor(lights[ri], "color");
                  if (color != null) {
		     result[i].setLightColor(ri, color);
                  }
                  // Intensity is always written, so a missing element applies 0 rather than
                  // keeping a default.
                  result[i].setLightIntensity(ri, TreeUtil.getDouble(lights[ri], "intensity"));

                  // The exponent is applied only when the element is present. Its presence, not a
                  // nonzero value, decides this, so an explicit 0 is applied.
                  if (lights[ri].hasChild("exponent")) {
                     result[i].setLightExponent(ri, TreeUtil.getDouble(lights[ri], "exponent"));
                  }
               }
            }
         }

         // An unknown majorMode leaves majorMode unchanged. Note that rotate-xy maps to 17, not to
         // the next value in sequence.
         node = TreeUtil.find(displays[i], "transform");
         if (node != null) {
            // rotate gives 0, scale 1, translate 3, translate-z 4, pick 5 and initial 6, ignoring
            // case.
            String value = node.getAttribute("majorMode");
            if (value != null) {
               if (value.equalsIgnoreCase("rotate")) {
		  result[i].majorMode = 0;

               } else if (value.equalsIgnoreCase("rotate-xy")) {
		  result[i].majorMode = 17;

               } else if (value.equalsIgnoreCase("scale")) {
		  result[i].majorMode = 1;

               } else if (value.equalsIgnoreCase("translate")) {
		  result[i].majorMode = 3;

               } else if (value.equalsIgnoreCase("translate-z")) {
		  result[i].majorMode = 4;

               } else if (value.equalsIgnoreCase("initial")) {
		  result[i].majorMode = 6;

               } else if (value.equalsIgnoreCase("pick")) {
		  result[i].majorMode = 5;
               }
            }
            // Flags 31 and 32 can only be switched on here. Values other than "show" leave them
            // unchanged.
            value = node.getAttribute("localTransform");
            if (value != null && value.equalsIgnoreCase("show")) {
               result[i].setFlagOption(31, true);
            }
            value = node.getAttribute("directSelect");
            if (value != null && value.equalsIgnoreCase("show")) {
               result[i].setFlagOption(32, true);
            }
            // Maps camera, model and ambient to 0, 1 and 2. Any other value leaves transformMode
            // unchanged.
            value = node.getAttribute("mode");
            if (value != null) {
               if (value.equalsIgnoreCase("camera")) {
		  result[i].transformMode = 0;

               } else if (value.equalsIgnoreCase("model")) {
		  result[i].transformMode = 1;

               } else if (value.equalsIgnoreCase("ambient")) {
		  result[i].transformMode = 2;
               }
            }
         }

         node = TreeUtil.find(displays[i], "background");
         if (node != null) {
            // The color is applied only when one can be read, so a background node without a color
            // keeps the default.
            Color bg = Scene.readChildColor(node, "color");
            if (bg != null) {
               result[i].background = bg;
            }
            String value = node.getAttribute("image");
	    // Flag 10 is always written once a background node exists, so a missing image attribute
	    // turns it off. This differs from setFlagFromAttr, which leaves the flag alone when the
	    // attribute is missing.
	    result[i].setFlagOption(10, value != null && value.equalsIgnoreCase("show"));

            // center, fit, resize and tesselate map to 0 through 3. Any other value leaves the fit
            // unchanged.
            value = node.getAttribute("imageFit");
            if (value != null) {
	       if (value.equalsIgnoreCase("center")) {
		  result[i].backgroundImageFit = 0;

	       } else if (value.equalsIgnoreCase("fit")) {
		  result[i].backgroundImageFit = 1;

	       } else if (value.equalsIgnoreCase("resize")) {
		  result[i].backgroundImageFit = 2;

	       } else if (value.equalsIgnoreCase("tesselate")) {
		  result[i].backgroundImageFit = 3;
	       }
            }
            // The background image url is stored in backgroundImagePath, and the foreground one in
            // foregroundImagePath.
            XmlNode image = TreeUtil.find(node, "image");
            if (image != null) {
               // Only a url child inside image is read. An image element without one leaves the
               // path unset.
               child = TreeUtil.find(image, "url");
               if (child != null) {
		  result[i].backgroundImagePath = child.getText();
               }
            }
         }

         node = TreeUtil.find(displays[i], "foreground");
         if (node != null) {
            Color fg = Scene.readChildColor(node, "color");
            if (fg != null) {
               result[i].foreground = fg;
            }
            String value = node.getAttribute("image");
	    // The same rule as flag 10: a foreground node always writes flag 19, and it is true only
	    // for image="show".
	    result[i].setFlagOption(19, value != null && value.equalsIgnoreCase("show"));

            // Same mapping as the background fit: center, fit, resize and tesselate give 0 through
            // 3.
            value = node.getAttribute("imageFit");
            if (value != null) {
	       if (value.equalsIgnoreCase("center")) {
                  result[i].foregroundImageFit = 0;

               } else if (value.equalsIgnoreCase("fit")) {
                  result[i].foregroundImageFit = 1;

               } else if (value.equalsIgnoreCase("resize")) {
                  result[i].foregroundImageFit = 2;

               } else if (value.equalsIgnoreCase("tesselate")) {
                  result[i].foregroundImageFit = 3;
	       }
            }
            XmlNode image = TreeUtil.find(node, "image");
            if (image != null) {
               // The foreground path is read the same way as the background one, from the url
               // inside image.
               child = TreeUtil.find(image, "url");
               if (child != null) {
                  result[i].foregroundImagePath = child.getText();
               }
            }
         }

         node = TreeUtil.find(displays[i], "window");
         if (node != null) {
            XmlNode xNode = TreeUtil.find(node, "x");
            if (xNode != null) {
               // The origin is built only when an x child exists. In that case y is read from the
               // same window node whether or not a y child is present.
               int sx = TreeUtil.getInt(node, "x");
               int sy = TreeUtil.getInt(node, "y");
               result[i].origin = new java.awt.Point(sx, sy);
            }
            // The size is always replaced when a window node exists, using whatever getInt returns
            // for width and height, even if those elements are absent.
            int wide = TreeUtil.getInt(node, "width");
            int high = TreeUtil.getInt(node, "height");
            result[i].size = new java.awt.Dimension(wide, high);
         }
      }
      return result;
   }

   /**
    * Applies one on/off attribute to a numbered flag. A null value leaves the flag untouched.
    * "show" in any case sets it true, and every other value sets it false, so "hide", "off" and
    * "yes" all clear it.
    */
   public static void setFlagFromAttr(ChartStyle style, int flag, String attrValue) {
      if (attrValue == null) {
         return;
      }

      style.setFlagOption(flag, attrValue.equalsIgnoreCase("show"));
   }

}
