import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.IOException;


public class ViewStateParser {
   /**
    * Gives false when either argument is null, since equalsIgnoreCase(null) is false.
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
    * A missing attribute never matches. Callers that negate a "hide" test therefore treat a
    * missing attribute as on.
    */
   public static boolean attrMatches(XmlNode item, String name, String value) {
      String lookup = item.getAttribute(name);
      return matchesIgnoreCase(lookup, value);
   }


   /**
    * Returns null for a null reader or an unparsable tree. The reader is not closed here and stays
    * with the caller.
    */
   public final ChartStyle[] parseDisplays(BufferedReader in) {
      if (in == null)   return null;

      TreeUtil tu = Scene.parseXml(in);
      if (tu == null)   return null;

      ChartStyle[] result = buildDisplays(tu);
      if (result == null)   return null;

      return result;
   }


   /**
    * This method opens and closes its own reader. A failure on close is ignored, because the
    * result has already been built.
    */
   public final ChartStyle[] parseDisplaysFromSource(String source) {
      BufferedReader in = Scene.openReader(source);
      if (in == null)   return null;

      try {
	 ChartStyle[] result = parseDisplays(in);
	 return result;
      } finally {
	 try {
	    in.close();

	 } catch (IOException ioe) {}
      }
   }

   /**
    * Returns null when the root is missing, is not named "jv-disp" (any case), or has no displays
    * element or no display children. Otherwise the result has one entry per display, in document
    * order.
    */
   public final ChartStyle[] buildDisplays(TreeUtil tu) {
      XmlNode rn = tu.root;
      if (rn == null)   return null;

      if (rn.name == null)   {
	 return null;
      }
      if (!rn.name.equalsIgnoreCase("jv-disp"))   {
	 return null;
      }
      
      // Compares the DTD version of the document with the built-in one; the outcome is not used.
      XmlNode[] meta = TreeUtil.findAll(rn, "meta");
      if (meta != null && meta.length > 0) {
	 for (int md = 0; md < meta.length; md++) {
	    String txt = meta[md].getAttribute("dtd");
	    if (txt != null) {
	       String[] parts = StringUtil.split(txt, '.');
	       if (parts != null && parts.length > 0) {
		  int[] dims = new int[parts.length];
		  for (int p = 0; p < parts.length; p++) {
		     dims[p] = Integer.parseInt(parts[p]);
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
		     if (version[p] != dims[p]) {
			if (version[p] > dims[p]) {

			} else {

			}
			p = 999999;
		     }
		  }
	       }
	    }
	 }
      }

      XmlNode on, cn= null;

      String devStr = null, typStr = null;
      cn = TreeUtil.find(rn, "version");
      if (cn == null) {
	 devStr = "0.0";
	 typStr = "dump";

      } else {
	 devStr = cn.getText();
	 typStr = cn.getAttribute("type");
      }
                       
      XmlNode li = TreeUtil.find(rn, "displays");
      if (li == null)   return null;

      String[] tagList = new String[] { "tag", "name" };

      XmlNode[] dl = TreeUtil.findAll(li, "display");
      if (dl == null || dl.length == 0)   return null;

      // Each display gets a fresh ChartStyle, so anything the document omits keeps the ChartStyle
      // defaults.
      ChartStyle[] result = new ChartStyle[dl.length];
      for (int i = 0; i < dl.length; i++) {
	 result[i] = new ChartStyle();

         result[i].name = dl[i].getAttribute("name");

         // A missing attribute leaves the flag at its default, and any present value other than
         // "show" clears it.
         setFlagFromAttr(result[i], 1, dl[i].getAttribute("antiAlias"));
         setFlagFromAttr(result[i], 4, dl[i].getAttribute("autoRotate"));
         setFlagFromAttr(result[i], 5, dl[i].getAttribute("axes"));
         setFlagFromAttr(result[i], 6, dl[i].getAttribute("axesLabel"));
         setFlagFromAttr(result[i], 11, dl[i].getAttribute("border"));
         setFlagFromAttr(result[i], 12, dl[i].getAttribute("boundingBox"));
         setFlagFromAttr(result[i], 13, dl[i].getAttribute("center"));
         setFlagFromAttr(result[i], 34, dl[i].getAttribute("copyright"));
         setFlagFromAttr(result[i], 14, dl[i].getAttribute("cross"));
         setFlagFromAttr(result[i], 15, dl[i].getAttribute("depthcue"));
         setFlagFromAttr(result[i], 16, dl[i].getAttribute("doubleBuffer"));
         setFlagFromAttr(result[i], 17, dl[i].getAttribute("drawing"));
         setFlagFromAttr(result[i], 18, dl[i].getAttribute("edgeAura"));
         setFlagFromAttr(result[i], 20, dl[i].getAttribute("frame"));
         setFlagFromAttr(result[i], 21, dl[i].getAttribute("info"));
         setFlagFromAttr(result[i], 23, dl[i].getAttribute("magnet"));
         setFlagFromAttr(result[i], 24, dl[i].getAttribute("single"));
         setFlagFromAttr(result[i], 25, dl[i].getAttribute("sorting"));
         setFlagFromAttr(result[i], 33, dl[i].getAttribute("title"));
         setFlagFromAttr(result[i], 26, dl[i].getAttribute("visible"));
         setFlagFromAttr(result[i], 27, dl[i].getAttribute("xyGrid"));
         setFlagFromAttr(result[i], 28, dl[i].getAttribute("xzGrid"));
         setFlagFromAttr(result[i], 29, dl[i].getAttribute("yzGrid"));
         setFlagFromAttr(result[i], 30, dl[i].getAttribute("zBuffer"));

         XmlNode axesNode = TreeUtil.find(dl[i], "axes");
         if (axesNode != null) {
            String dims = "";

            dims = axesNode.getAttribute("longHash");
            // Only a value of exactly six characters is used, each 't' or 'T' meaning true. For
            // example "TfTfff" gives true, false, true, false, false, false. Any other length is
            // ignored.
            if (dims != null && dims.length() == 6) {
               boolean[] raw = new boolean[6];
               dims = dims.toLowerCase();
               for (int l = 0; l < 6; l++) {
                  raw[l] = (dims.charAt(l) == 't');
               }
               result[i].setFaceEnabled(raw);
            }
            // Defaults to 3D. Only the value "2" selects 2D.
            int dim = 3;
            dims = axesNode.getAttribute("dim");
            if (dims != null && dims.equalsIgnoreCase("2")) {
               dim = 2;
            }
            // Only sets flag 5 and never clears it. A cleared value from the flat "axes" attribute
            // above is overridden by a nested visible="show", whatever the order of the attributes
            // in the document.
            dims = axesNode.getAttribute("visible");
            if (dims != null && dims.equalsIgnoreCase("show")) {
               result[i].setFlagOption(5, true);
            }
            // Only "hide" changes flag 41, and only by clearing it.
            dims = axesNode.getAttribute("autoConfigure");
            if (dims != null && dims.equalsIgnoreCase("hide")) {
               result[i].setFlagOption(41, false);
            }
            // The mode depends on type and dim. bndbox gives 9 in 2D and 2 in 3D. center gives 0
            // in 3D, and 3, 4 or 5 in 2D for span xy, yz or zx. corner gives 1 in 3D, and 6, 7 or
            // 8 in 2D for the same spans. Span defaults to "xy" and is only read when dim is 2. An
            // unknown type or span leaves the mode unchanged.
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
            XmlNode[] ruleList = TreeUtil.findAll(axesNode, "ruler");
            if (ruleList != null) {
               // The count is set before any per-ruler setter runs, and those setters use indices
               // 0 to ct-1.
               int ct = ruleList.length;
               result[i].setRulerCount(ct);
               for (int ri = 0; ri < ct; ri++) {
                  dims = ruleList[ri].getAttribute("name");
                  if (dims != null) {
		     result[i].setRulerName(ri, dims);
                  }
                  dims = ruleList[ri].getAttribute("mode");
                  if (dims != null) {
                     if (dims.equalsIgnoreCase("fixed")) {
			result[i].setRulerMode(ri, 0);

                     } else if (dims.equalsIgnoreCase("partitioned")) {
			result[i].setRulerMode(ri, 1);
                     }
                  }
		  // Label and the two hash flags are off unless the attribute is "show". Numbers and the
		  // two tick flags are on unless the attribute is "hide", so a missing attribute leaves
		  // them on.
		  result[i].setRulerLabel(ri, attrMatches(ruleList[ri], "label", "show"));
		  result[i].setRulerNumbers(ri, !attrMatches(ruleList[ri], "numbers", "hide"));
		  result[i].setRulerMajorGrid(ri, attrMatches(ruleList[ri], "hashsNormal", "show"));
		  result[i].setRulerMinorGrid(ri, attrMatches(ruleList[ri], "hashsUp", "show"));
		  result[i].setRulerMajorTicks(ri, !attrMatches(ruleList[ri], "ticksMajor", "hide"));
		  result[i].setRulerMinorTicks(ri, !attrMatches(ruleList[ri], "ticksMinor", "hide"));
		  result[i].setRulerActive(ri, !attrMatches(ruleList[ri], "ticksMinor", "hide"));
		  Color pc = Scene.readChildColor(ruleList[ri], "color");
		  if (pc != null) {
		     result[i].setRulerColor(ri, pc);
		  }
                  // A thickness of 0 is not applied, so it cannot be set to zero from the
                  // document.
                  double pw = TreeUtil.getDouble(ruleList[ri], "thickness");
                  if (pw != 0) {
		     result[i].setRulerThickness(ri, pw);
                  }
               }
            }
         }

         on = TreeUtil.find(dl[i], "bndbox");
         // As with the axes node, the nested visible="show" can only set flag 12 on top of the
         // flat "boundingBox" attribute. A thickness of 0 is not applied, so the box line width
         // keeps its default.
         if (on != null) {
            String dims = on.getAttribute("visible");
            if (dims != null && dims.equalsIgnoreCase("show")) {
               result[i].setFlagOption(12, true);
            }
            Color bx = Scene.readChildColor(on, "color");
            if (bx != null) {
               result[i].boxColor = bx;
            }
            double bw = TreeUtil.getDouble(on, "thickness");
            if (bw != 0) {
               result[i].boxLineWidth = bw;
            }
         }

         cn = TreeUtil.find(dl[i], "clipRange");
         if (cn != null) {
            String axis = new String("XYZ");
            String dims = cn.getAttribute("select");
            if (dims != null) {
               // indexOf matches substrings and is case-sensitive, so "Y" gives 1, "Z" gives 2 and
               // "YZ" also gives 1, while "x" or any unmatched text falls back to 0.
               int soi = axis.indexOf(dims);
               if (soi < 0)   soi = 0;
	       result[i].rangeIndex = soi;
            }
            dims = cn.getAttribute("visible");
            if (dims != null && dims.equalsIgnoreCase("show")) {
               result[i].setFlagOption(36, true);
            }
            XmlNode[] rl = TreeUtil.findAll(cn, "range");
            if (rl != null && rl.length > 0) {
               for (int r = 0; r < rl.length; r++) {
                  dims = rl[r].getAttribute("type");
                  // A range whose type is not found in "XYZ" is stored at its own position r, so
                  // an untyped second range lands on index 1. Only vectors of exactly two values
                  // are stored.
                  int soi = (dims == null) ? -1 : axis.indexOf(dims);
                  if (soi < 0)   soi = r;
                  Vector3 rangeVec = Scene.parseVector(rl[r], null);
                  if (rangeVec != null && rangeVec.size() == 2) {
		     result[i].setRange(soi, rangeVec.data);
                  }
               }
            }
         }

         cn = TreeUtil.find(dl[i], "cameras");
         if (cn != null) {
            String opt = cn.getAttribute("select");
	    int project = -1;
	    // The select value must equal a view name exactly, case-sensitively, or that name plus "
	    // Projection". The first match wins, and no match selects view 0.
	    for (int s = 0; opt != null && s < OrientationViewer.viewNames.length; s++) {
	       if (opt.equals(OrientationViewer.viewNames[s])) {
		  project = s;
		  break;
	       }
	       if (opt.equals(OrientationViewer.viewNames[s]+" Projection")) {
		  project = s;
		  break;
	       }
	    }
	    if (project == -1) {
               project = 0;
	    }
            result[i].selectedCamera = project;

            XmlNode[] camList = TreeUtil.findAll(cn, "camera");
            if (camList != null) {
               result[i].setCameraCount(camList.length);
               for (int ri = 0; ri < camList.length; ri++) {
                  String name = camList[ri].getAttribute("name");
                  if (name != null) {
                     result[i].setCameraName(ri, name);
		  }
                  String pts = camList[ri].getAttribute("projection");
		  project = -1;
		  for (int s = 0; pts != null && s < OrientationViewer.viewNames.length; s++) {
		     if (pts.equals(OrientationViewer.viewNames[s])) {
			project = s;
			break;
		     }
		     if (pts.equals(OrientationViewer.viewNames[s]+" Projection")) {
			project = s;
			break;
		     }
		  }
		  if (project == -1) {
		     project = 0;
		  }
                  result[i].setCameraProjection(ri, project);

                  Vector3 centerU = Scene.parseVector(camList[ri], "position", tagList);
                  if (centerU != null) {
		     result[i].setCameraPosition(ri, centerU);
                  }
                  centerU = Scene.parseVector(camList[ri], "interest", tagList);
                  if (centerU != null) {
		     result[i].setCameraInterest(ri, centerU);
                  }
                  double fovw = TreeUtil.getDouble(camList[ri], "fieldOfView");
                  // A field of view of exactly 53.13 is stored as 0. Every other value, including
                  // 0, is passed through unchanged.
                  if (fovw == 53.13) {
                     fovw = 0;
                  }
                  result[i].setCameraFieldOfView(ri, fovw);

                  double rota = TreeUtil.getDouble(camList[ri], "roll");
                  if (rota != 0) {
		     result[i].setCameraRoll(ri, rota);
                  }
                  XmlNode cp = TreeUtil.find(camList[ri], "clipping");
                  if (cp != null) {
                     String enable = cp.getAttribute("enable");
                     if (enable != null && enable.equalsIgnoreCase("show")) {
			result[i].setCameraClipping(ri, true);
                     }
                     double near = TreeUtil.getDouble(camList[ri], "near");
                     if (near != 0) {
			result[i].setCameraNear(ri, near);
                     }
                     near = TreeUtil.getDouble(camList[ri], "far");
                     if (near != 0) {
			result[i].setCameraFar(ri, near);
                     }
                  }
               }
            }
         }

         cn = TreeUtil.find(dl[i], "lights");
         if (cn != null) {
            String dims = cn.getAttribute("lightingModel");
            if (dims != null) {
	       result[i].setLightingModel(dims);
            }
            dims = cn.getAttribute("select");
            if (dims != null) {
               // A non-numeric select value makes Integer.parseInt throw NumberFormatException out
               // of buildDisplays instead of returning null.
               int soi = Integer.parseInt(dims);
	       result[i].selectedLight = soi;
            }
            XmlNode[] ln = TreeUtil.findAll(cn, "light");
            if (ln != null) {
               result[i].setLightCount(ln.length);
               for (int ri = 0; ri < ln.length; ri++) {
                  dims = ln[ri].getAttribute("name");
                  if (dims != null) {
		     result[i].setLightName(ri, dims);
                  }
                  // Maps ambient, direction, point, spot and shadow to 0 through 4. An unknown
                  // type leaves the id unchanged.
                  dims = ln[ri].getAttribute("type");
                  if (dims != null) {
                     if (dims.equalsIgnoreCase("ambient")) {
			result[i].setLightType(ri, 0);

                     } else if (dims.equalsIgnoreCase("direction")) {
			result[i].setLightType(ri, 1);

                     } else if (dims.equalsIgnoreCase("point")) {
			result[i].setLightType(ri, 2);

                     } else if (dims.equalsIgnoreCase("spot")) {
			result[i].setLightType(ri, 3);

                     } else if (dims.equalsIgnoreCase("shadow")) {
			result[i].setLightType(ri, 4);
                     }
                  }
                  // Switch defaults to on when absent. Visible defaults to off and needs "show".
                  dims = ln[ri].getAttribute("switch");
		  result[i].setLightSwitch(ri, dims == null || dims.equalsIgnoreCase("on"));
                  dims = ln[ri].getAttribute("visible");
		  result[i].setLightVisible(ri, dims != null && dims.equalsIgnoreCase("show"));

                  Vector3 centerU = Scene.parseVector(ln[ri], "position", tagList);
                  if (centerU != null) {
		     result[i].setLightPosition(ri, centerU);
                  }
                  centerU = Scene.parseVector(ln[ri], "interest", tagList);
                  if (centerU != null) {
		     result[i].setLightInterest(ri, centerU);
                  }
                  Color lc = Scene.readChildColor(ln[ri], "color");
                  if (lc != null) {
		     result[i].setLightColor(ri, lc);
                  }
                  // Intensity is applied without a zero check, so a value of 0 is stored as well.
                  double rota = TreeUtil.getDouble(ln[ri], "intensity");
		  result[i].setLightIntensity(ri, rota);

                  // The exponent is applied only when its child element exists, so an explicit 0
                  // is kept. This differs from thickness and roll, where 0 is skipped.
                  if (ln[ri].hasChild("exponent")) {
                     double eps = TreeUtil.getDouble(ln[ri], "exponent");
		     result[i].setLightExponent(ri, eps);
                  }
               }
            }
         }

         // An unknown majorMode leaves majorMode unchanged. Note that rotate-xy maps to 17, not to
         // the next value in sequence.
         cn = TreeUtil.find(dl[i], "transform");
         if (cn != null) {
            String dims = cn.getAttribute("majorMode");
            if (dims != null) {
               if (dims.equalsIgnoreCase("rotate")) {
		  result[i].majorMode = 0;

               } else if (dims.equalsIgnoreCase("rotate-xy")) {
		  result[i].majorMode = 17;

               } else if (dims.equalsIgnoreCase("scale")) {
		  result[i].majorMode = 1;

               } else if (dims.equalsIgnoreCase("translate")) {
		  result[i].majorMode = 3;

               } else if (dims.equalsIgnoreCase("translate-z")) {
		  result[i].majorMode = 4;

               } else if (dims.equalsIgnoreCase("initial")) {
		  result[i].majorMode = 6;

               } else if (dims.equalsIgnoreCase("pick")) {
		  result[i].majorMode = 5;
               }
            }
            dims = cn.getAttribute("localTransform");
            if (dims != null && dims.equalsIgnoreCase("show")) {
               result[i].setFlagOption(31, true);
            }
            dims = cn.getAttribute("directSelect");
            if (dims != null && dims.equalsIgnoreCase("show")) {
               result[i].setFlagOption(32, true);
            }
            // Maps camera, model and ambient to 0, 1 and 2. Any other value leaves transformMode
            // unchanged.
            dims = cn.getAttribute("mode");
            if (dims != null) {
               if (dims.equalsIgnoreCase("camera")) {
		  result[i].transformMode = 0;

               } else if (dims.equalsIgnoreCase("model")) {
		  result[i].transformMode = 1;

               } else if (dims.equalsIgnoreCase("ambient")) {
		  result[i].transformMode = 2;
               }
            }
         }

         cn = TreeUtil.find(dl[i], "background");
         if (cn != null) {
            Color bg = Scene.readChildColor(cn, "color");
            if (bg != null) {
               result[i].background = bg;
            }
            String dims = cn.getAttribute("image");
	    // Flag 10 is always written once a background element is present. It is cleared unless
	    // image is "show", unlike the nested flags above, which can only set.
	    result[i].setFlagOption(10, dims != null && dims.equalsIgnoreCase("show"));

            // Maps center, fit, resize and "tesselate" (matched with that spelling) to 0 through
            // 3.
            dims = cn.getAttribute("imageFit");
            if (dims != null) {
	       if (dims.equalsIgnoreCase("center")) {
		  result[i].backgroundImageFit = 0;

	       } else if (dims.equalsIgnoreCase("fit")) {
		  result[i].backgroundImageFit = 1;

	       } else if (dims.equalsIgnoreCase("resize")) {
		  result[i].backgroundImageFit = 2;

	       } else if (dims.equalsIgnoreCase("tesselate")) {
		  result[i].backgroundImageFit = 3;
	       }
            }
            // The background image url is stored in backgroundImagePath, and the foreground one in
            // foregroundImagePath.
            XmlNode in = TreeUtil.find(cn, "image");
            if (in != null) {
               on = TreeUtil.find(in, "url");
               if (on != null) {
		  result[i].backgroundImagePath = on.getText();
               }
            }
         }

         cn = TreeUtil.find(dl[i], "foreground");
         if (cn != null) {
            Color fg = Scene.readChildColor(cn, "color");
            if (fg != null) {
               result[i].foreground = fg;
            }
            String dims = cn.getAttribute("image");
	    // Flag 19 behaves the same as flag 10 does for the background.
	    result[i].setFlagOption(19, dims != null && dims.equalsIgnoreCase("show"));

            dims = cn.getAttribute("imageFit");
            if (dims != null) {
	       if (dims.equalsIgnoreCase("center")) {
                  result[i].foregroundImageFit = 0;

               } else if (dims.equalsIgnoreCase("fit")) {
                  result[i].foregroundImageFit = 1;

               } else if (dims.equalsIgnoreCase("resize")) {
                  result[i].foregroundImageFit = 2;

               } else if (dims.equalsIgnoreCase("tesselate")) {
                  result[i].foregroundImageFit = 3;
	       }
            }
            XmlNode in = TreeUtil.find(cn, "image");
            if (in != null) {
               on = TreeUtil.find(in, "url");
               if (on != null) {
                  result[i].foregroundImagePath = on.getText();
               }
            }
         }

         cn = TreeUtil.find(dl[i], "window");
         if (cn != null) {
            // The origin is set only when an x child exists, and y is read whether or not it is
            // present. The size is set whenever a window element exists.
            XmlNode on2 = TreeUtil.find(cn, "x");
            if (on2 != null) {
               int sx = TreeUtil.getInt(cn, "x");
               int sy = TreeUtil.getInt(cn, "y");
               result[i].origin = new java.awt.Point(sx, sy);
            }
            int wide = TreeUtil.getInt(cn, "width");
            int high = TreeUtil.getInt(cn, "height");
            result[i].size = new java.awt.Dimension(wide, high);
         }
      }
      return result;
   }

   /**
    * Null leaves the flag untouched. Any non-null value sets the flag to true only for "show",
    * case-insensitively, so "hide" and misspellings both clear it.
    */
   public static void setFlagFromAttr(ChartStyle style, int flag, String attrValue) {
      if (attrValue == null) {
         return;
      }

      style.setFlagOption(flag, attrValue.equalsIgnoreCase("show"));
   }

}
