SurfaceGraphics[{{0, 1, 0}, {1, 2, 1}, {0, 1, 0}}, MeshRange -> {{-1, 1}, {-1, 1}}, Mesh -> True]
