/*
 * Shows an Instruction in a table cell as one line of text, using the same line renderer as the
 * instruction display manager. getTableCellRendererComponent stores the table, selection state and
 * instruction. It then runs the renderer against a counting context and sizes the component from
 * the character count. paint reuses those stored fields, so it relies on the preceding
 * getTableCellRendererComponent call. It fills the clip area and renders again through a context
 * that draws on the Graphics.
 */
package monitor.ui.view.breakpoint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import monitor.Globals;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.instruction.BasicLineRendererContext;
import monitor.architecture.generic.ui.instruction.CharacterCountRenderingContext;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.instruction.LineRenderer;
import monitor.architecture.generic.ui.instruction.LineRendererContext;

/** A TableCellRenderer for rendering Instructions. */
public class InstructionCellRenderer extends JComponent implements TableCellRenderer {	
	protected boolean isSelected;
	protected Instruction instruction;
	protected JTable table;
	
	/** Creates a new InstructionCellRenderer. */
	public InstructionCellRenderer() {
		setBorder(null);
	}

	/** @see javax.swing.table.TableCellRenderer */
	public Component getTableCellRendererComponent(JTable table,
			Object instrValue, boolean isSelected, boolean hasFocus, int row,
			int col) {
		
		// The font is set first because the counting context below reads its metrics from
		// getFont().
		setFont(table.getFont());

		this.table = table;
		this.isSelected = isSelected;
		this.instruction = (Instruction)instrValue;
		
		CharCountRenderingContext context = new CharCountRenderingContext(getFont());
		InstructionDisplayManager instrDispMng = Globals.gArch.getUserInterface().getInstructionDisplayManager();
		LineRenderer instructionLineRenderer = instrDispMng.getLineRenderer(2);
		// This pass draws nothing; it only advances the context's position, one step per
		// character.
		instructionLineRenderer.render(context, instruction);
		
		int numChars = context.getPosition();
		// Each character is counted as wide as a space, e.g. 20 characters at 7 pixels give a cell
		// 140 pixels wide and one font line high.
		Dimension size = new Dimension(numChars * context.charWidth, context.charHeight);
		
		setPreferredSize(size);
		setSize(size);
		
		return this;
	}
	
	/**
	 * @see javax.swing.JComponent#paint(java.awt.Graphics)
	 */
	public void paint(Graphics g) {
		// Must pick the same renderer as the sizing pass, or the drawn text would not match the
		// measured width.
		LineRendererContext context = new RenderingContext(this,g);
		InstructionDisplayManager instrDispMng = Globals.gArch.getUserInterface().getInstructionDisplayManager();
		LineRenderer instructionLineRenderer = instrDispMng.getLineRenderer(2);
		
		Rectangle clipRect = g.getClipBounds();
		
		// Draw the background
		g.setColor(isSelected ? table.getSelectionBackground() : table.getBackground());
		g.fillRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
		// Set once here; RenderingContext.setColor ignores later color changes while the cell is
		// selected.
		if(isSelected) {
			g.setColor(table.getSelectionForeground());
		}
		
		// A null instruction still gets its background, but no text.
		if(instruction != null) {
			instructionLineRenderer.render(context, instruction);
		}
	}
	
	/**
	 * A RenderingContext that controls how Instructions are rendered.
	 */
	protected class RenderingContext extends BasicLineRendererContext {
		public RenderingContext(InstructionCellRenderer comp, Graphics g) {
			super(comp, g);
		}

		/**
		 * Overridden as a no-op, so skip requests from the line renderer are ignored when drawing.
		 */
		public void skipCharacters(int charsToSkip) { }
		
		public void setColor(Color color) {
			// Selected cells keep the table's selection foreground
			if(!isSelected) { g.setColor(color); }
		}
	}
	
	/**
	 * A CharacterCountRenderingContext that calculates the width of an instruction in chars.
	 */
	protected class CharCountRenderingContext extends CharacterCountRenderingContext {
		public final int charWidth;
		public final int charAscent;
		public final int charHeight;
		
		public CharCountRenderingContext(Font font) {
			FontMetrics fm = getFontMetrics(font);	// Retrieve the font metrics for the given font
			charWidth = fm.charWidth(' ');			// The width of a single character
			charAscent = fm.getMaxAscent();
			charHeight = fm.getHeight();			// The height of a single character
		}
		
		/**
		 * Also a no-op here, so skip requests are ignored during the counting pass.
		 */
		public void skipCharacters(int charsToSkip) { }
	}
}
