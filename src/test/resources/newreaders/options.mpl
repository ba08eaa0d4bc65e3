p := PLOT3D(POLYGONS([[0, 0, 0], [1, 0, 0], [0, 1, 0]], [[0, 0, 0], [0, 1, 0], [0, 0, 1]],
  COLOUR(RGB, 1, 0, 0, 0, 1, 0)), CURVES([[0, 0, 0], [1, 1, 1]], COLOUR(HUE, 0.)),
  COLOUR(RGB, 0, 0, 1), STYLE(WIREFRAME), AXESSTYLE(BOX), TITLE("two \"faces\""), VIEW(0 .. 1, DEFAULT, -1 .. 2));
