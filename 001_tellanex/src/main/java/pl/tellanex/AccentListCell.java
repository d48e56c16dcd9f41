/*
 * A list cell whose colours follow the owner's current accent. Hovering an unselected cell gives
 * it a dimmed accent background with an accent glow, and leaving it restores the card colour.
 * updateItem paints selected cells in the full accent with white text and a stronger glow.
 */
package pl.tellanex;

import javafx.scene.control.ListCell;

/** Komórka listy z dynamicznym akcentem */
class AccentListCell extends ListCell<String> {
    final Main owner;
    AccentListCell(Main m) {
        owner = m;
        setOnMouseEntered(e -> {
            if (!isSelected()) {
                String ac = owner.accent();
                setStyle("-fx-background-color:" + owner.dimOf(ac) + ";-fx-text-fill:" + owner.TEXT + ";-fx-font-size:12px;-fx-padding:6 10;-fx-effect:dropshadow(gaussian," + ac + ",8,0.35,0,0);");
            }
        });
        setOnMouseExited(e -> {
            if (!isSelected()) setStyle("-fx-background-color:" + owner.CARD2 + ";-fx-text-fill:" + owner.TEXT + ";-fx-font-size:12px;-fx-padding:6 10;");
        });
    }
    @Override protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // Cells are recycled for empty rows, so the text is cleared and only the background is
        // reset; otherwise the cell would keep the previous item's text.
        if (empty || item == null) {
            setText(null);
            setStyle("-fx-background-color:" + owner.CARD2 + ";");
        } else {
            setText(item);
            String ac = owner.accent();
            if (isSelected()) {
                setStyle("-fx-background-color:" + ac + ";-fx-text-fill:white;-fx-font-size:12px;-fx-padding:6 10;-fx-effect:dropshadow(gaussian," + ac + ",12,0.5,0,0);");
            } else {
                setStyle("-fx-background-color:" + owner.CARD2 + ";-fx-text-fill:" + owner.TEXT + ";-fx-font-size:12px;-fx-padding:6 10;");
            }
        }
    }
}
