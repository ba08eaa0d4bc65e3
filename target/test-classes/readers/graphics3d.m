Graphics3D[{
  RGBColor[1, 0, 0], Polygon[{{0, 0, 0}, {1, 0, 0}, {0, 1, 0}}],
  RGBColor[0, 0, 1], Polygon[{{0, 0, 0}, {0, 1, 0}, {0, 0, 1}, {0, -0.5, 0.5}}],
  GrayLevel[0], Line[{{0, 0, 0}, {1, 1, 1}, {2., 0, 1.5}}],
  PointSize[0.02], Point[{1, 1, 0}], Point[{0.5, 0.5, 1.2*^0}]
}, {Boxed -> True, Axes -> True, ViewPoint -> {1.3, -2.4, 2.}}]
