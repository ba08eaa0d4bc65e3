SurfaceGraphics[{{0, 1}, {1, 2}}, EdgeForm[{AbsoluteThickness[2], GrayLevel[0.5]}], Mesh -> True]
