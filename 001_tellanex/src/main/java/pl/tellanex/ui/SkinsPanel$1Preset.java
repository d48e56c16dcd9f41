package pl.tellanex.ui;

import java.util.function.Supplier;

import javafx.scene.image.Image;

record SkinsPanel$1Preset(String name, String tag, Supplier<Image> supplier) {}
