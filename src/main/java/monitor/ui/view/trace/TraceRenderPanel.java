/*
 * Paints a scrollable trace of executed code as a tree of nested blocks, drawing only the part
 * that lies inside the visible rectangle. Each node gets a coloured bar in a left sidebar,
 * indented by depth, and a labelled, coloured band in a right sidebar whose per-depth column
 * widths are recomputed for the visible range. Leaf nodes show their content: address and
 * instruction lines, banners for debugger commands and halts, or a hatched gap. A
 * SequenceRenderInfo supplies the tree, node positions and overall size. Each viewport change
 * calls sizeComponent, which redoes the right sidebar layout and the panel size before painting
 * uses those fields.
 */
package monitor.ui.view.trace;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Collections;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import monitor.Globals;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.trace.BlockType;
import monitor.architecture.generic.debugger.trace.MarkerBlock;
import monitor.architecture.generic.ui.instruction.BasicLineRendererContext;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.instruction.LineRenderer;
import monitor.architecture.generic.ui.instruction.LineRendererContext;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;
import monitor.misc.Tree;

/**
 * Sizes itself from the render tree and tells the enclosing scroll pane to scroll in whole
 * character cells.
 */
public class TraceRenderPanel extends JPanel implements Scrollable
{
	/**
	 * Source of the render tree and its layout; while null, nothing but the background and the
	 * optional update banner is painted.
	 */
	protected SequenceRenderInfo seqRenderInfo;
	
	/**
	 * Font metrics in pixels; charWidth holds for every character only because the font is
	 * monospaced.
	 */
	protected final int charWidth;
	protected final int charHeight;
	protected final int charAscent;
	
	/**
	 * Width in pixels of one depth level in the left sidebar.
	 */
	protected final int leftBarWidth;
	/**
	 * Counted in characters, not pixels: it is multiplied by charWidth wherever it is used.
	 */
	protected final int addressColWidth;
	
	protected Rectangle rightSidebarLastClipRect;
	/**
	 * Indexed by tree depth; each entry is the widest right sidebar label at that depth among the
	 * nodes last laid out, plus one character of padding.
	 */
	protected int[] rightSidebarDepthWidth;
	/**
	 * Sum of all rightSidebarDepthWidth entries, cached by computeRightSidebarLayout.
	 */
	protected int rightSidebarWidth;
	
	protected int lastPaintFullWidth;
	
	protected JViewport viewport;
	protected JScrollPane scrollPane;
	
	/**
	 * Only controls whether the banner is drawn; changing it does not repaint by itself.
	 */
	protected boolean updateInProgress;
	
	public TraceRenderPanel()
	{
		// Must run before the metrics are read so they come from the monospaced font, not the
		// default one.
		initComponents();
		setSize(0, 0);
		
		FontMetrics fm = getFontMetrics(getFont());
		
		charWidth = fm.charWidth(' ');
		charHeight = fm.getHeight();
		charAscent = fm.getMaxAscent();
		// One and a half characters, rounded down: a charWidth of 7 gives 21 / 2 = 10 pixels.
		leftBarWidth = charWidth * 3 / 2;
		// Hex digits for the address, the format prefix, then the gap; with an address size of 4
		// and a two-character prefix this is 8 + 2 + 3 = 13 characters.
		addressColWidth = Globals.gArch.getMemoryAddressSize() * 2 + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length() + GAP_AFTER_ADDRESS_COL; 
	}
	
	/**
	 * The panel must be the direct view of a JViewport inside a JScrollPane; otherwise the casts
	 * below throw.
	 */
	@Override
	public void addNotify()
	{
		super.addNotify();
		
		viewport = (JViewport)getParent();
		scrollPane = ((JScrollPane)viewport.getParent());
		
		// Any viewport change, such as scrolling or resizing, reruns sizeComponent, so the right
		// sidebar columns follow what is visible.
		viewport.addChangeListener
		(
			new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					sizeComponent();
				}
			}
		);

	}

	public Dimension getPreferredScrollableViewportSize()
	{
		return super.getPreferredSize();
	}

	/**
	 * Pages by whole character cells so text rows stay aligned after a block scroll.
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		switch(orientation)
		{
			case SwingConstants.HORIZONTAL:
				// Rounds down to a multiple of the cell size: a visible height of 205 with
				// charHeight 15 scrolls 13 * 15 = 195 pixels.
				return (visibleRect.width / charWidth) * charWidth;
				
			case SwingConstants.VERTICAL:
				return (visibleRect.height / charHeight) * charHeight;
		}
		
		return 0;
	}

	/**
	 * Both tracking methods return false, so the panel keeps the size sizeComponent gives it and
	 * the scroll bars appear when it is larger than the viewport.
	 */
	public boolean getScrollableTracksViewportHeight()
	{
		return false;
	}

	public boolean getScrollableTracksViewportWidth()
	{
		return false;
	}

	/**
	 * One text row per unit step in either direction.
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		return charHeight;
	}
	
	/**
	 * Needs the panel to already be in its viewport, because sizeComponent reads the parent and
	 * the scroll pane.
	 */
	public void setSequenceRenderingInfo(SequenceRenderInfo seqRenderInfo)
	{
		this.seqRenderInfo = seqRenderInfo;
		sizeComponent();
		
	}
	
	public void setUpdateInProgress(boolean updateInProgress)
	{
		this.updateInProgress = updateInProgress;
	}
	
	/**
	 * Overrides paint and clears only the visible rectangle, then renders top-level nodes from the
	 * first one overlapping the top edge until one reports that it reaches past the bottom edge.
	 */
	public void paint(Graphics g)
	{
		Graphics2D g2d = (Graphics2D)g;
		
		g2d.setFont(getFont());
		Rectangle clipRect = getVisibleRect();
		
		g2d.setColor(getBackground());
		g2d.fillRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
		
		if(seqRenderInfo != null)
		{
			Tree<SequenceRenderInfo.NodeRenderInfo> renderTree = seqRenderInfo.getRenderTree();
			
			new BasicLineRendererContext(this, g);
			
			InstructionDisplayManager instrDispMng = Globals.gArch.getUserInterface().getInstructionDisplayManager();
			// 2 selects the instruction line renderer, 0 the label line renderer
			LineRenderer instrLineRenderer = instrDispMng.getLineRenderer(2);
			LineRenderer lblLineRenderer = instrDispMng.getLineRenderer(0);
			
			// Relies on sizeComponent having run, since the right sidebar drawing reads
			// rightSidebarDepthWidth.
			NodeLinkedList.Node<Tree.Node<SequenceRenderInfo.NodeRenderInfo>> nodeToRender = findFirstNodeToRender(renderTree, clipRect.y);
			
			if(nodeToRender != null)
			{
				boolean pastLowerBound;
				
				do
				{
					pastLowerBound = !renderNode(g2d, nodeToRender.value, clipRect, instrLineRenderer, lblLineRenderer);
					nodeToRender = nodeToRender.getNext();
					
				} while(nodeToRender != null && !pastLowerBound);
			}
			
		}
		
		// Drawn last so the banner lies over the trace.
		if(updateInProgress) drawUpdateInProgress(g2d, clipRect);
	}
	
	/**
	 * Fills a one-row strip along the bottom of the visible area and centres the text in it.
	 */
	protected void drawUpdateInProgress(Graphics2D g2d, Rectangle clipRect)
	{
		int left = clipRect.x;
		int bottom = clipRect.y + clipRect.height;
		int top = bottom - charHeight;
		int right = left + clipRect.width;
		
		g2d.setColor(UPDATE_IN_PROGRESS_BACKGROUND_COLOR);
		g2d.fillRect(left, top, right - left, bottom - top);
		
		String text = "Update in progress...";
		// Centring uses the character count times charWidth, which is exact only for a monospaced
		// font.
		int textLeft = left + (right - left - text.length() * charWidth) / 2;
		
		g2d.setColor(UPDATE_IN_PROGRESS_FOREGROUND_COLOR);
		g2d.drawString(text, textLeft, top + charAscent);
		
	}
	
	/**
	 * Scans only the root's direct children, since a top-level node covers all of its descendants.
	 */
	protected NodeLinkedList.Node<Tree.Node<SequenceRenderInfo.NodeRenderInfo>> findFirstNodeToRender(Tree<SequenceRenderInfo.NodeRenderInfo> renderTree, int topY)
	{
		Tree.Node<SequenceRenderInfo.NodeRenderInfo> rootNode = renderTree.getRootNode();
		NodeLinkedList<Tree.Node<SequenceRenderInfo.NodeRenderInfo>> childList = rootNode.getChildList();
		
		if(childList != null)
		{
			NodeLinkedList.Node<Tree.Node<SequenceRenderInfo.NodeRenderInfo>> curChildNode = childList.getHead();
			int prevBottom = 0;

			while(curChildNode != null)
			{
				SequenceRenderInfo.NodeRenderInfo nodeRenderInfo = curChildNode.value.value;
				
				// A child matches from the previous child's bottom up to its own bottom, so any
				// space between siblings belongs to the later one: with bottoms 30 and 75, a topY
				// of 40 picks the second child.
				if(topY >= prevBottom && topY < nodeRenderInfo.getTopY() + nodeRenderInfo.getRenderHeight())
				{
					return curChildNode;
				}
				
				prevBottom = nodeRenderInfo.getTopY() + nodeRenderInfo.getRenderHeight();
				
				curChildNode = curChildNode.getNext();
			}
		}
		
		// Reached when the root has no child list or topY lies below the last child.
		return null;
	}
	
	/**
	 * Draws the node and its subtree and returns false once drawing has reached the bottom of the
	 * clip, which stops the sibling loops in the callers.
	 */
	protected boolean renderNode(Graphics2D g2d, Tree.Node<SequenceRenderInfo.NodeRenderInfo> node, Rectangle clipRect, LineRenderer instrLineRenderer, LineRenderer lblLineRenderer)
	{
		SequenceRenderInfo.NodeRenderInfo nodeRenderInfo = node.value;
		
		// A node that starts at or below the clip bottom is skipped entirely and ends the walk.
		if(nodeRenderInfo.getTopY() >= clipRect.y + clipRect.height) return false;
		
		renderNodeLeftSidebar(g2d, node, clipRect);
		renderNodeRightSidebar(g2d, node, clipRect);
		
		// The do-while below assumes that a non-leaf node has at least one child.
		if(!node.isLeaf())
		{
			NodeLinkedList<Tree.Node<SequenceRenderInfo.NodeRenderInfo>> childList = node.getChildList();
			NodeLinkedList.Node<Tree.Node<SequenceRenderInfo.NodeRenderInfo>> curChildNode = childList.getHead();
			
			boolean pastLowerBound;
			
			do
			{
				pastLowerBound = !renderNode(g2d, curChildNode.value, clipRect, instrLineRenderer, lblLineRenderer);
				curChildNode = curChildNode.getNext();
				
			} while(curChildNode != null && !pastLowerBound);
			
			// Dividing lines are drawn after the children so they stay on top of the children's
			// fills.
			int left = (nodeRenderInfo.getDepth() - 1) * charHeight;
			int right = clipRect.x + clipRect.width - getRightSidebarWidth() - 1;
			int top = nodeRenderInfo.getTopY() - 1;
			int bottom = top + 1 + nodeRenderInfo.getRenderHeight();
			
			g2d.setColor(DIVIDING_LINE_COLOR);

			g2d.drawLine(left, top, right, top);
			g2d.drawLine(left, bottom, right, bottom);
			
			return !pastLowerBound;
		}
		
		renderLeafNode(g2d, nodeRenderInfo, instrLineRenderer, lblLineRenderer);
		
		// A leaf whose bottom reaches the clip bottom is the last one that can be visible.
		if(nodeRenderInfo.getTopY() + nodeRenderInfo.getRenderHeight() >= clipRect.y + clipRect.height) return false;
		
		return true;
	}
	
	/**
	 * Paints a one-level-wide bar at the column for the node's depth, plus dividing lines above
	 * and below it that run to the end of the sidebar gap.
	 */
	protected void renderNodeLeftSidebar(Graphics2D g2d, Tree.Node<SequenceRenderInfo.NodeRenderInfo> node, Rectangle clipRect)
	{
		SequenceRenderInfo.NodeRenderInfo nodeRenderInfo = node.value;
		BlockRenderInfo blockRenderInfo = nodeRenderInfo.getBlockRenderInfo();
		
		// Marker blocks get no bars in either sidebar.
		if(!(blockRenderInfo.getBlock() instanceof MarkerBlock))
		{
			int left = clipRect.x + (nodeRenderInfo.getDepth() - 1) * leftBarWidth;
			int top = nodeRenderInfo.getTopY();
			int bottom = top + nodeRenderInfo.getRenderHeight();
			int sidebarWidth = getLeftSidebarWidth() + GAP_AFTER_LEFT_SIDEBAR;
			
			g2d.setColor(blockRenderInfo.getColor());
			g2d.fillRect(left, top, leftBarWidth, nodeRenderInfo.getRenderHeight());
			
			g2d.setColor(DIVIDING_LINE_COLOR);
			g2d.drawLine(left, top - 1, left + sidebarWidth - 1, top - 1);
			g2d.drawLine(left, bottom, left + sidebarWidth - 1, bottom);
		}
	}
	
	/**
	 * Each depth owns one column; a node's band covers its own column and every deeper column to
	 * its left, and since parents paint before their children, deeper bands overdraw the left part
	 * of the parent band.
	 */
	protected void renderNodeRightSidebar(Graphics2D g2d, Tree.Node<SequenceRenderInfo.NodeRenderInfo> node, Rectangle clipRect)
	{
		SequenceRenderInfo.NodeRenderInfo nodeRenderInfo = node.value;
		BlockRenderInfo blockRenderInfo = nodeRenderInfo.getBlockRenderInfo();
		
		if(!(blockRenderInfo.getBlock() instanceof MarkerBlock))
		{
			int offset = 0;
			// Sums the columns of all deeper levels: with widths 30, 20 and 10 for depths 0 to 2,
			// a depth-1 node gets offset 10, and its label is centred in the 20-pixel column
			// starting 10 pixels into its 30-pixel band.
			for(int i = nodeRenderInfo.getDepth() + 1; i < rightSidebarDepthWidth.length; i++) offset += rightSidebarDepthWidth[i];
			int depthWidth = rightSidebarDepthWidth[nodeRenderInfo.getDepth()];
			int rectWidth = depthWidth + offset;
			
			// Height is limited to the visible part of the node so the label can be placed within
			// the visible area.
			int top = Math.max(clipRect.y, nodeRenderInfo.getTopY());
			int bottom = Math.min(clipRect.y + clipRect.height, nodeRenderInfo.getTopY() + nodeRenderInfo.getRenderHeight());
			int visibleHeight = bottom - top;

			int left = clipRect.x + clipRect.width - rightSidebarWidth;

			g2d.setColor(nodeRenderInfo.getBlockRenderInfo().getColor());
			g2d.fillRect(left, top, rectWidth, visibleHeight);
			
			g2d.setColor(DIVIDING_LINE_COLOR);
			g2d.drawRect(left, top - 1, rectWidth, visibleHeight + 1);
			
			g2d.setColor(Color.BLACK);
			
			int repeatCount = nodeRenderInfo.getRepeatCount();
			// When the visible part is shorter than one row, the label sits at the node's top if
			// that is visible, at the node's bottom row if that is visible, and otherwise is
			// centred.
			if(repeatCount == 1)
			{
				String text = nodeRenderInfo.getBlockRenderInfo().getId();
				left = left + offset + (depthWidth - text.length() * charWidth) / 2;

				int textBaseline;
				
				if(visibleHeight >= charHeight)
				{
					textBaseline = top  + (bottom - top - charHeight) / 2 + charAscent;
				}
				else if(clipRect.y <= nodeRenderInfo.getTopY())
				{
					textBaseline = nodeRenderInfo.getTopY() + charAscent;
				}
				else if(clipRect.y + clipRect.height >= nodeRenderInfo.getTopY() + nodeRenderInfo.getRenderHeight())
				{
					textBaseline = nodeRenderInfo.getTopY() + nodeRenderInfo.getRenderHeight() - charHeight + charAscent;
				}
				else
				{
					textBaseline = top  + (bottom - top - charHeight) / 2 + charAscent;
				}
				
				g2d.drawString(text, left, textBaseline);
			}
			else
			{
				String idText = nodeRenderInfo.getBlockRenderInfo().getId();
				// The x prefix matches the extra character counted for the repeat count in
				// computeRightSidebarNodeWidth: a repeat count of 12 gives x12, three characters.
				String repCountText = "x" + String.valueOf(nodeRenderInfo.getRepeatCount());
				
				int idTextBaseline;
				int repCountTextBaseline;
				int idTextLeft;
				int repCountTextLeft;

				// Draw block ID text above repeat count text
				if(visibleHeight >= charHeight * 2) 
				{
					// Two rows fit, so the pair is centred vertically inside the visible part.
					int textTop = top + (bottom - top - charHeight * 2) / 2;
					
					idTextBaseline = textTop + charAscent;
					repCountTextBaseline = textTop + charHeight + charAscent;
					
					idTextLeft = left + offset + (depthWidth - idText.length() * charWidth) / 2;
					repCountTextLeft = left + offset + (depthWidth - repCountText.length() * charWidth) / 2;
				}
				else // Draw block ID text immediately to the left of the repeat count
				{
					// One space separates the identifier and the count, matching the extra
					// charWidth used for this case when the column width is computed.
					int textLeft = left + offset + (depthWidth - (idText.length() + repCountText.length() + 1) * charWidth) / 2;
					
					idTextLeft = textLeft;
					repCountTextLeft = idTextLeft + (idText.length() + 1) * charWidth;
					
					if(visibleHeight >= charHeight)
					{
						int textTop = top + (bottom - top - charHeight) / 2;
						
						// Draw on same line
						idTextBaseline = repCountTextBaseline = textTop + charAscent;
					}
					else if(clipRect.y <= nodeRenderInfo.getTopY())
					{
						idTextBaseline = repCountTextBaseline = nodeRenderInfo.getTopY() + charAscent;
					}
					else if(clipRect.y + clipRect.height >= nodeRenderInfo.getTopY() + nodeRenderInfo.getRenderHeight())
					{
						idTextBaseline = repCountTextBaseline = nodeRenderInfo.getTopY() + nodeRenderInfo.getRenderHeight() - charHeight + charAscent;
					}
					else
					{
						idTextBaseline = repCountTextBaseline = top + (bottom - top - charHeight) / 2 + charAscent;
					}
				}
				
				// Draw the block identifier string and the repeat count string
				g2d.drawString(idText, idTextLeft, idTextBaseline);
				g2d.drawString(repCountText, repCountTextLeft, repCountTextBaseline);
			}
		}
	}
	
	/**
	 * Draws the content of a leaf: instructions with addresses, a full-width banner for debugger
	 * events, or crossed hatching for a gap.
	 */
	protected void renderLeafNode(Graphics2D g2d, SequenceRenderInfo.NodeRenderInfo nodeRenderInfo, LineRenderer instrLineRenderer, LineRenderer lblLineRenderer)
	{
		BlockRenderInfo blockRenderInfo = nodeRenderInfo.getBlockRenderInfo();
		Rectangle orgClipRect = g2d.getClipBounds();
		Rectangle visibleRect = getVisibleRect();
		
		if(blockRenderInfo != null)
		{
			BlockType blockType = blockRenderInfo.getBlock().getType();
			
			switch(blockType)
			{
				case INSTRUCTION:
				{
					int leftSidebarWidth = getLeftSidebarWidth() + GAP_AFTER_LEFT_SIDEBAR;
					int rightSidebarWidth = getRightSidebarWidth() + GAP_BEFORE_RIGHT_SIDEBAR;
					int clipWidth = Math.max(0, visibleRect.width - leftSidebarWidth - rightSidebarWidth);
					
					int left = visibleRect.x + leftSidebarWidth;
					int top = nodeRenderInfo.getTopY();
					int bottom = top + nodeRenderInfo.getRenderHeight();
					int width = clipWidth + 2;
					
					g2d.setColor(DIVIDING_LINE_COLOR);
					g2d.drawLine(left, top - 1, left + width - 1, top - 1);
					g2d.drawLine(left, bottom, left + width - 1, bottom);
					
					// The instruction clip starts after the left sidebar, its gap and the address
					// column, and is narrowed by the right sidebar and its gap.
					Rectangle maxClipRect = new Rectangle(left + addressColWidth * charWidth, visibleRect.y, clipWidth - addressColWidth * charWidth, visibleRect.height);
					Rectangle clipRect = orgClipRect.intersection(maxClipRect);
					
					Graphics gInstr = g2d.create();
					
					gInstr.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
					
					// This x ignores visibleRect.x, so instruction text scrolls sideways under the
					// clip while the addresses and sidebars follow the visible area.
					left = getLeftSidebarWidth() + GAP_AFTER_LEFT_SIDEBAR;
					gInstr.translate(left, top); 
					gInstr.translate(addressColWidth * charWidth, 0);
					
					// Render the label if one exists on the first line
					LineRendererContext context = new BasicLineRendererContext(this, gInstr);
					context.setParameterValue("tab size", Globals.gArch.getUserInterface().getTabSize());
					
					Instruction[] instrs = blockRenderInfo.getInstructions();
					Collections.emptyMap();
					
					// Reads the first instruction, so an instruction block must hold at least one;
					// a symbol at that address takes one extra row before the instructions.
					String symbol = Globals.gArch.getDebugger().getSymbols().lookupSymbol(instrs[0].getAddress());
					if(symbol != null)
					{
						lblLineRenderer.render(context, symbol);
						context.reset();
						
						g2d.setColor(ADDRESS_COL_LINE_COLOR);
						// Puts the separator in the middle of the address gap: with charWidth 7 it
						// is 3 * 7 / 2 = 10 pixels left of the instruction column.
						int lineX = visibleRect.x + leftSidebarWidth + addressColWidth * charWidth - GAP_AFTER_ADDRESS_COL * charWidth / 2;
						g2d.drawLine(lineX, top, lineX, top + charHeight);
						
						gInstr.translate(0, charHeight);
						top += charHeight;
					}
					
					// Each instruction takes one row; gInstr and top move down together so the
					// address and the instruction stay on the same row.
					for(int i = 0; i < instrs.length; i++)
					{
						g2d.setColor(ADDRESS_COLOR);
						g2d.drawString(Globals.gArch.convertMemoryAddressValueToString(instrs[i].getAddress(), NumberFormat.UNSIGNED_HEXADECIMAL, true, true), visibleRect.x + leftSidebarWidth, top + charAscent);
						
						g2d.setColor(ADDRESS_COL_LINE_COLOR);
						int lineX = visibleRect.x + leftSidebarWidth + addressColWidth * charWidth - GAP_AFTER_ADDRESS_COL * charWidth / 2;
						g2d.drawLine(lineX, top, lineX, top + charHeight);
						
						instrLineRenderer.render(context, instrs[i]);
						context.reset();
						
						gInstr.translate(0, charHeight);
						top += charHeight;
					}
					
					g2d.setClip(orgClipRect);

					break;
				}
				case SINGLE_STEP_COMMAND:
				{
					drawVisibleRectNodeBar(g2d, nodeRenderInfo, visibleRect, DEBUG_CMD_BACKGROUND_COLOR, DEBUG_CMD_FOREGROUND_COLOR, "SINGLE-STEP");
					break;
				}
				case CONTINUE_COMMAND:
				{
					drawVisibleRectNodeBar(g2d, nodeRenderInfo, visibleRect, DEBUG_CMD_BACKGROUND_COLOR, DEBUG_CMD_FOREGROUND_COLOR, "CONTINUE");
					break;
				}
				case BREAKPOINT:
				{
					drawVisibleRectNodeBar(g2d, nodeRenderInfo, visibleRect, HALT_BACKGROUND_COLOR, HALT_FOREGROUND_COLOR, "BREAKPOINT");
					break;
				}
				case USER_HALT:
				{
					drawVisibleRectNodeBar(g2d, nodeRenderInfo, visibleRect, HALT_BACKGROUND_COLOR, HALT_FOREGROUND_COLOR, "FORCED HALT");
					break;
				}
				// Hatches the gap with two families of diagonals spaced half the node height
				// apart; a 20-pixel-high gap gets lines every 10 pixels, each spanning 20 pixels
				// across.
				case GAP:
				{
					int top = nodeRenderInfo.getTopY();
					int bottom = top + nodeRenderInfo.getRenderHeight();
					int increment = nodeRenderInfo.getRenderHeight();
					int halfIncrement = increment / 2;
					int right = visibleRect.x + visibleRect.width;
					
					g2d.setColor(GAP_COLOR);
					
					// Starting one full increment left of the visible edge makes the slanted lines
					// also cover the left corner.
					int forwardTopX = visibleRect.x;
					int forwardBotX = forwardTopX - increment;
					while(forwardBotX < right)
					{
						g2d.drawLine(forwardTopX, top, forwardBotX, bottom);
						g2d.drawLine(forwardTopX + halfIncrement, top, forwardBotX + halfIncrement, bottom);
						
						forwardTopX += increment;
						forwardBotX += increment;
					}

					// Second family slants the other way, so together the two form a crossed
					// pattern.
					int backwardBotX = visibleRect.x;
					int backwardTopX = backwardBotX - increment;
					while(backwardTopX < right)
					{
						g2d.drawLine(backwardTopX, top, backwardBotX, bottom);
						g2d.drawLine(backwardTopX + halfIncrement, top, backwardBotX + halfIncrement, bottom);
						
						backwardTopX += increment;
						backwardBotX += increment;
					}
					
					drawVisibleRectDividingLines(g2d, nodeRenderInfo, visibleRect);
					break;
				}
			}
		}
			
	}
	
	/**
	 * Lines sit one pixel above the node and one pixel below its last row, spanning the visible
	 * width.
	 */
	protected void drawVisibleRectDividingLines(Graphics2D g2d, SequenceRenderInfo.NodeRenderInfo nodeRenderInfo, Rectangle visibleRect)
	{
		int top = nodeRenderInfo.getTopY() - 1;
		int bottom = top + 1 + nodeRenderInfo.getRenderHeight();
		int right = visibleRect.x + visibleRect.width - 1;
		
		g2d.setColor(DIVIDING_LINE_COLOR);
		g2d.drawLine(visibleRect.x, top, right, top);
		g2d.drawLine(visibleRect.x, bottom, right, bottom);
	}
	
	/**
	 * Fills the node across the visible width, whatever the horizontal scroll position, so the
	 * banner stays in view.
	 */
	protected void drawVisibleRectNodeBar(Graphics2D g2d, SequenceRenderInfo.NodeRenderInfo nodeRenderInfo, Rectangle visibleRect, Color backColor, Color foreColor, String text)
	{
		g2d.setColor(backColor);
		g2d.fillRect(visibleRect.x, nodeRenderInfo.getTopY(), visibleRect.width, nodeRenderInfo.getRenderHeight());
		
		g2d.setColor(foreColor);
		// The text sits on the node's first row, centred horizontally.
		g2d.drawString(text, visibleRect.x + (visibleRect.width - text.length() * charWidth) / 2, nodeRenderInfo.getTopY() + charAscent);
		
		drawVisibleRectDividingLines(g2d, nodeRenderInfo, visibleRect);
	}
	
	/**
	 * Walks the same nodes that paint would draw, from firstNodeToRender to the first one reaching
	 * past the clip bottom, so column widths fit only the visible labels; firstNodeToRender must
	 * not be null.
	 */
	protected void computeRightSidebarLayout(NodeLinkedList.Node<Tree.Node<SequenceRenderInfo.NodeRenderInfo>> firstNodeToRender, Rectangle clipRect)
	{
		// A fresh array each time, so widths can shrink as well as grow when the view scrolls.
		rightSidebarDepthWidth = new int[seqRenderInfo.getMaxDepth() + 1];
		
		NodeLinkedList.Node<Tree.Node<SequenceRenderInfo.NodeRenderInfo>> node = firstNodeToRender;
		boolean pastLowerBound = false;
		
		do
		{
			pastLowerBound = !computeRightSidebarNodeWidth(node.value, clipRect, rightSidebarDepthWidth);
			node = node.getNext();
			
		} while(node != null && !pastLowerBound);
		
		rightSidebarWidth = 0;
		for(int i = 0; i < rightSidebarDepthWidth.length; i++) rightSidebarWidth += rightSidebarDepthWidth[i];
	}
	
	/**
	 * Raises the column width for the node's depth to fit its label, recurses into children, and
	 * returns false once the walk has reached the clip bottom.
	 */
	protected boolean computeRightSidebarNodeWidth(Tree.Node<SequenceRenderInfo.NodeRenderInfo> node, Rectangle clipRect, int[] depthWidth)
	{
		SequenceRenderInfo.NodeRenderInfo nodeRenderInfo = node.value;
		
		int nodeWidth;
		// With an identifier of 2 characters, a repeat count of 12 and charWidth 7, a visible
		// height under two rows gives 14 + 7 + 21 = 35, two rows give max(14, 21) = 21, then 7 of
		// padding is added.
		if(nodeRenderInfo.getRepeatCount() == 1)
		{
			nodeWidth = nodeRenderInfo.getBlockRenderInfo().getId().length() * charWidth;
		}
		else
		{
			int idStrWidth = nodeRenderInfo.getBlockRenderInfo().getId().length() * charWidth;
			int repCountStrWidth = (String.valueOf(nodeRenderInfo.getRepeatCount()).length() + 1) * charWidth;
			
			int top = Math.max(clipRect.y, nodeRenderInfo.getTopY());
			int bottom = Math.min(clipRect.y + clipRect.height, nodeRenderInfo.getTopY() + nodeRenderInfo.getRenderHeight());
			int nodeVisibleHeight = bottom - top;

			if(nodeVisibleHeight < charHeight * 2)
			{
				nodeWidth = idStrWidth + charWidth + repCountStrWidth;
			}
			else
			{
				nodeWidth = Math.max(idStrWidth, repCountStrWidth);
			}
		}
		nodeWidth += charWidth;
		
		// Keeps the largest width found at each depth.
		if(nodeWidth > depthWidth[nodeRenderInfo.getDepth()]) depthWidth[nodeRenderInfo.getDepth()] = nodeWidth;
			
		NodeLinkedList<Tree.Node<SequenceRenderInfo.NodeRenderInfo>> childList = node.getChildList();
		if(childList != null && childList.size() > 0)
		{
			NodeLinkedList.Node<Tree.Node<SequenceRenderInfo.NodeRenderInfo>> childNode = childList.getHead();
			boolean pastLowerBound = false;
			
			do
			{
				pastLowerBound = !computeRightSidebarNodeWidth(childNode.value, clipRect, depthWidth);
				childNode = childNode.getNext();
				
			} while(childNode != null && !pastLowerBound);
			
			return !pastLowerBound;
		}
		// A leaf ends the walk when its bottom lies below the clip bottom.
		return nodeRenderInfo.getTopY() + nodeRenderInfo.getRenderHeight() <= clipRect.y + clipRect.height;
	}
	
	/**
	 * One bar width per depth level.
	 */
	protected int getLeftSidebarWidth()
	{
		return seqRenderInfo.getMaxDepth() * leftBarWidth;
	}
	
	protected int getRightSidebarWidth()
	{
		return rightSidebarWidth;
	}
	
	/**
	 * Left sidebar, gaps and the tree's own width; the right sidebar part depends on the last
	 * layout, so the full width changes with scrolling.
	 */
	protected int getFullWidth()
	{
		return getLeftSidebarWidth() + GAP_AFTER_LEFT_SIDEBAR + seqRenderInfo.getRenderTreeSize().width + GAP_BEFORE_RIGHT_SIDEBAR + getRightSidebarWidth();
	}
	
	/**
	 * Recomputes the right sidebar layout for the current view, then sizes the panel to at least
	 * the viewport and to the tree's content.
	 */
	protected void sizeComponent()
	{
		Dimension oldSize = getSize();
		Dimension parentSize = getParent().getSize();
	
		if(seqRenderInfo != null)
		{
			Dimension renderTreeSize = seqRenderInfo.getRenderTreeSize();
			Rectangle clipRect = getVisibleRect();
			
			// Adjust the clipping rectangle to compute the correct layout for the right sidebar since this.getVisibleRect()
			// does not account for an open horizontal scroll bar at the bottom of the scroll area
			if(scrollPane.getHorizontalScrollBar().isVisible())
			{
				clipRect.height += scrollPane.getHorizontalScrollBar().getHeight(); 
			}
			
			NodeLinkedList.Node<Tree.Node<SequenceRenderInfo.NodeRenderInfo>> firstNodeToRender = findFirstNodeToRender(seqRenderInfo.getRenderTree(), clipRect.y);
			
			if(firstNodeToRender != null) computeRightSidebarLayout(firstNodeToRender, clipRect);
			// Never smaller than the viewport, so the background fills it even for a short trace.
			setSize(Math.max(parentSize.width, getFullWidth()), Math.max(parentSize.height, renderTreeSize.height));
		}
		else
		{
		
			setSize(parentSize);
		}

		// The preferred size is what the scroll pane reads; revalidating only on a real change
		// keeps viewport events from triggering a relayout every time.
		setPreferredSize(getSize());
		if(!getSize().equals(oldSize))revalidate();
	}
	
	private void initComponents()
	{
		setLayout(null);

		setBackground(new Color(255, 255, 255));
		// A monospaced font is required: every text width here is a character count times
		// charWidth.
		setFont(new Font("Monospaced", 0, 12));
	}
	
	/**
	 * Dividing lines and gap hatching share the same light grey.
	 */
	public static final Color DIVIDING_LINE_COLOR = new Color(225, 225, 225);
	public static final Color DEBUG_CMD_BACKGROUND_COLOR = new Color(0, 64, 192);
	public static final Color DEBUG_CMD_FOREGROUND_COLOR = Color.WHITE;
	public static final Color HALT_BACKGROUND_COLOR	= new Color(192, 0, 0);
	public static final Color HALT_FOREGROUND_COLOR	= Color.WHITE;
	public static final Color UPDATE_IN_PROGRESS_BACKGROUND_COLOR	= new Color(64, 64, 64);
	public static final Color UPDATE_IN_PROGRESS_FOREGROUND_COLOR	= Color.WHITE;
	public static final Color GAP_COLOR = new Color(225, 225, 225);
	
	/**
	 * These gaps are in pixels, added directly to pixel widths.
	 */
	public static final int GAP_AFTER_LEFT_SIDEBAR = 2;
	public static final int GAP_BEFORE_RIGHT_SIDEBAR = 2;
	
	/**
	 * Counted in characters, like addressColWidth, to which it is added.
	 */
	public static final int GAP_AFTER_ADDRESS_COL = 3;
	public static final Color ADDRESS_COLOR = new Color(0, 0, 128);
	public static final Color ADDRESS_COL_LINE_COLOR = new Color(225, 225, 255);
}
