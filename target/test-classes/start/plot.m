Graphics3D[{RGBColor[1, 0, 0], Polygon[{{0, 0, 0}, {1, 0, 0}, {0, 1, 0}}],
 GrayLevel[0], Line[{{0, 0, 0}, {1, 1, 1}}], Point[{1, 1, 0}]}, {Boxed -> True, ViewPoint -> {1.3, -2.4, 2.}}]
