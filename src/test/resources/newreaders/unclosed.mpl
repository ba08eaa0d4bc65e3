PLOT(CURVES([[0, 0], [1, 1]], COLOUR(RGB, 1, 0, 0))
