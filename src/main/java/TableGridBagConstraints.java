/*
 * Grid bag constraints used as a moving cursor: callers step across columns and rows, adjust span,
 * weights and padding, and reuse one object for each add. The padding Insets is a single object
 * held in insets and changed in place. GridBagLayout clones constraints, insets included, on add,
 * so later changes leave placed components alone.
 */
import java.awt.GridBagConstraints;
import java.awt.Insets;

public class TableGridBagConstraints extends GridBagConstraints {

	public Insets padding;

	public TableGridBagConstraints () {
		this.gridx = this.gridy = 0;
		this.anchor = GridBagConstraints.NORTHWEST;	
		// Overwritten at once by the default of top 10, left 20, bottom 10, right 10.
		padding = new Insets(10, 10, 10, 10);
		this.setDefaultPadding();
	}

	public void nextRow() {
		this.gridy++;
	}

	public void nextColumn() {
		this.gridx++;
	}

	public void firstColumn() {
		this.gridx = 0;
	}

	/**
	 * Position is untouched, so callers keep moving with nextRow and firstColumn.
	 */
	public void resetProperties() {
		this.fill = GridBagConstraints.NONE;
		this.gridheight = 1;
		this.gridwidth = 1;
		this.weighty = 0;
		this.weightx = 0;
		this.anchor = GridBagConstraints.NORTHWEST;
		this.setDefaultPadding();
	}

	public void setPadding(int top, int left, int bottom, int right) {
		padding.set(top, left, bottom, right);
		this.insets = padding;
	}

	public void setPaddingLeft(int left) {
		padding.set(padding.top, left, padding.bottom, padding.right);
		this.insets = padding;
	}

	public void setPaddingTop(int top) {
		padding.set(top, padding.left, padding.bottom, padding.right);
		this.insets = padding;
	}

	public void setPaddingRight(int right) {
		padding.set(padding.top, padding.left, padding.bottom, right);
		this.insets = padding;
	}
	
	public void setPaddingBottom (int bottom) {
		padding.set(padding.top, padding.left, bottom, padding.right);
		this.insets = padding;
	}
	
	public void setDefaultPadding() {
		setPadding(10, 20, 10, 10);
	}
	
}
