/*
 * Turns a trace Sequence into a tree of per-node layout records for drawing it as nested blocks.
 * The constructor builds the tree at once. Each block in the sequence becomes a child of a root
 * node, RepeatBlocks are folded into a repeat count, and sequence blocks with at most one child
 * are flattened away. Sizes of instruction blocks come from disassembling their address range.
 * Render info is cached per block, so a block appearing in several places shares one id, size and
 * color. After building, blocks under top-level instruction nodes are colored;
 * calculateRenderDimensions must then run, and run again after collapsing nodes, to set positions,
 * and until it has run getRenderTreeSize returns null.
 */
package monitor.ui.view.trace;

import java.awt.Color;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionAddressException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.debugger.trace.Block;
import monitor.architecture.generic.debugger.trace.BlockGroup;
import monitor.architecture.generic.debugger.trace.BlockType;
import monitor.architecture.generic.debugger.trace.InstructionBlock;
import monitor.architecture.generic.debugger.trace.MarkerBlock;
import monitor.architecture.generic.debugger.trace.RepeatBlock;
import monitor.architecture.generic.debugger.trace.Sequence;
import monitor.architecture.generic.debugger.trace.SequenceBlock;
import monitor.architecture.generic.ui.instruction.CharacterCountRenderingContext;
import monitor.architecture.generic.ui.instruction.LineRenderer;
import monitor.architecture.generic.ui.instruction.LineRendererContext;
import monitor.misc.NodeLinkedList;
import monitor.misc.NumberFormat;
import monitor.misc.Tree;
import monitor.misc.Tree.Node;
import monitor.misc.Tree.Visitor;

class SequenceRenderInfo
{
    /**
     * Layout record for one tree node: the block's shared render info plus the values that differ
     * for each place the block appears (depth, repeat count, position, size, collapsed state).
     */
    public static class NodeRenderInfo
    {
        protected final BlockRenderInfo blockRenderInfo;
        /**
         * How many times this occurrence repeats, taken from a RepeatBlock or multiplied in when a
         * single-child sequence block is flattened; 1 otherwise.
         */
        protected final int repeatCount;
        /**
         * The root is 0 and each child is its parent's depth plus 1.
         */
        protected final int depth;
        /** Position of the top of the node in the view's coordinate system */
        protected int topY;
        /** 
         * This nodes render height in pixels; 
         * not the actual block render height itself.
         */
        protected int renderHeight;
        protected int renderWidth;
        /**
         * When set, calculateRenderDimensions lays the node out as a single text line holding its
         * id and ignores its children.
         */
        protected boolean collapsed;
        
        public NodeRenderInfo(BlockRenderInfo blockRenderInfo, int depth,
                              int repeatCount)
        {
            this.blockRenderInfo = blockRenderInfo;
            this.depth = depth;
            // Position and size stay at -1 until calculateRenderDimensions fills them in.
            this.renderHeight = -1;
            this.renderWidth = -1;
            this.topY = -1;
            this.collapsed = false;
            this.repeatCount = repeatCount;
        }
        
        public BlockRenderInfo getBlockRenderInfo()
        {
            return blockRenderInfo;
        }
        
        public int getDepth()
        {
            return depth;
        }
        
        public int getRepeatCount()
        {
            return repeatCount;
        }
        
        public int getRenderHeight()
        {
            return renderHeight;
        }
        
        public void setRenderHeight(int renderHeight)
        {
            this.renderHeight = renderHeight;
        }
        
        public int getRenderWidth()
        {
            return renderWidth;
        }
        
        public void setRenderWidth(int renderWidth)
        {
            this.renderWidth = renderWidth;
        }
        
        public int getTopY()
        {
            return topY;
        }
        
        public void setTopY(int topY)
        {
            this.topY = topY;
        }
        
        public boolean isCollapsed()
        {
            return collapsed;
        }
        
        public void setCollapsed(boolean collapsed)
        {
            this.collapsed = collapsed;
        }
        
        public String toString()
        {
            StringBuilder str = new StringBuilder();
            
            str.append("blockRenderInfo={");
            str.append(blockRenderInfo != null ? blockRenderInfo.toString() : null);
            str.append("}");
            str.append(",topY=");
            str.append(topY);
            str.append(",renderHeight=");
            str.append(renderHeight);
            str.append(",renderWidth=");
            str.append(renderWidth);
            str.append(",collapsed=");
            str.append(collapsed);
            str.append(",repeatCount=");
            str.append(repeatCount);
            
            return str.toString();
        }
    }
    
    protected Debugger debugger;
    protected Sequence seq;
    protected Tree<NodeRenderInfo> renderTree;
    /**
     * Deepest node depth added so far, with the root at 0.
     */
    protected int maxDepth;
    /**
     * One BlockRenderInfo per distinct Block, shared by every node that shows it, so ids,
     * instructions, sizes and colors agree across occurrences.
     */
    protected HashMap<Block, BlockRenderInfo> blockRenderInfoMap;
    /**
     * Counter feeding convertToIdString; only instruction blocks and block groups use up an id, in
     * the order they are first seen.
     */
    protected int idStringsAssigned;
    
    /**
     * Character cell size in pixels, used to turn character and line counts into pixel sizes.
     */
    protected final int charWidth;
    protected final int charHeight;
    protected final int charAscent;
    
    protected Dimension renderTreeSize;
    
    /**
     * Milliseconds slept between disassembly retries in getBlockRenderInfo.
     */
    public final static long TIME_BETWEEN_QUERY_ATTEMPTS = 10;
    /**
     * Pixels left between adjacent siblings; none is added after the last child.
     */
    public final static int GAP_BETWEEN_BLOCKS = 1;
    
    public SequenceRenderInfo(Debugger debugger, Sequence seq,
                              int charWidth, int charHeight, int charAscent)
    {
        this.debugger = debugger;
        this.seq = seq;
        this.charWidth = charWidth;
        this.charHeight = charHeight;
        this.charAscent = charAscent;
        this.idStringsAssigned = 0;
        this.maxDepth = 0;
        this.renderTreeSize = null;
        
        // Building also colors the tree, but positions wait for calculateRenderDimensions.
        buildRenderTree();
    }
    
    public Sequence getSequence()
    {
        return seq;
    }
    
    public Tree<NodeRenderInfo> getRenderTree()
    {
        return renderTree;
    }
    
    public Dimension getRenderTreeSize()
    {
        return renderTreeSize;
    }
    
    public int getMaxDepth()
    {
        return maxDepth;
    }
    
    public void calculateRenderDimensions()
    {
        Node<NodeRenderInfo> rootNode = renderTree.getRootNode();
        NodeRenderInfo rootRenderInfo = rootNode.value;
        
        // The root node starts at the top of the view
        calculateRenderDimensions(rootNode, 0);
        
        // The root's extent is the whole tree's; if the sequence produced no nodes, the root is a
        // leaf with no render info and keeps -1 for both.
        renderTreeSize = new Dimension(rootRenderInfo.getRenderWidth(), 
                                       rootRenderInfo.getRenderHeight());
    }
    
    /**
     * @param curTop Top position of the node.
     */
    protected void calculateRenderDimensions(Node<NodeRenderInfo> node, int curTop)
    {
        // Lays a node out from the top down. A leaf takes its block's size, an expanded inner node
        // stacks its children from its own top, and a collapsed node becomes one text line. For
        // example, children of heights 10, 20 and 5 at top 0 get tops 0, 11 and 32, and the node's
        // height is 10+1+20+1+5 = 37.
        NodeRenderInfo nodeRenderInfo = node.value;
        BlockRenderInfo blockRenderInfo = nodeRenderInfo.getBlockRenderInfo();
        
        // Set before the children, because the node's height is later the final curTop minus this
        // value.
        nodeRenderInfo.setTopY(curTop);
        
        if (nodeRenderInfo.isCollapsed() == false)
        {
            if (node.isLeaf())
            {
                // Only the root can lack render info, since buildRenderTree adds no node for a
                // block that produced none.
                if (blockRenderInfo != null)
                {
                    int blockHeight = blockRenderInfo.getHeight();
                    nodeRenderInfo.setRenderHeight(blockHeight);
                    curTop += blockHeight;
                    
                    int blockWidth = blockRenderInfo.getWidth();
                    nodeRenderInfo.setRenderWidth(blockWidth);
                }
            }
            else
            {
                NodeLinkedList<Node<NodeRenderInfo> > childList = node.getChildList();
                NodeLinkedList.Node<Node<NodeRenderInfo> > curChildNode;
                Node<NodeRenderInfo> treeChildNode;
                NodeRenderInfo childNodeRenderInfo;
                int renderHeight;
                int maxWidth = 0;
                
                curChildNode = childList.getHead();
                for (;;)
                {
                    treeChildNode = curChildNode.value;
                    childNodeRenderInfo = treeChildNode.value;
                    
                    // The recursion sets the child's top and size, which are read straight after
                    // to move curTop down.
                    calculateRenderDimensions(treeChildNode, curTop);
                    
                    curTop += childNodeRenderInfo.getRenderHeight();
                    if (childNodeRenderInfo.getRenderWidth() > maxWidth)
                    {
                        maxWidth = childNodeRenderInfo.getRenderWidth();
                    }
                     
                    curChildNode = curChildNode.getNext();
                    if (curChildNode == null) 
                    {
                        break;
                    }
                    
                    // The gap is added only when another sibling follows, so the parent's height
                    // has no trailing gap.
                    curTop += GAP_BETWEEN_BLOCKS;
                }
                
                renderHeight = curTop - nodeRenderInfo.getTopY();
                nodeRenderInfo.setRenderHeight(renderHeight);
                // The width is that of the widest child.
                nodeRenderInfo.setRenderWidth(maxWidth);
            }
        }
        else
        {
            // A collapsed node shows only its id, so an id of "AB" is 2 * charWidth wide; its
            // children keep whatever positions an earlier pass gave them.
            nodeRenderInfo.setRenderHeight(charHeight);
            nodeRenderInfo.setRenderWidth(blockRenderInfo.getId().length() * charWidth);
        }
    }
    
    protected void buildRenderTree()
    {
        // The root holds no block, has depth 0 and repeat 1; top-level blocks get depth 1.
        renderTree = new Tree<NodeRenderInfo>(new NodeRenderInfo(null, 0, 1));
        blockRenderInfoMap = new HashMap<Block, BlockRenderInfo>();
        
        NodeLinkedList<Block> traceSeqList = seq.getList();
        NodeLinkedList.Node<Block> traceSeqNode;
        Block block;
        
        traceSeqNode = traceSeqList.getHead();
        
        Tree.Node<NodeRenderInfo> rootNode = renderTree.getRootNode();
        for (; traceSeqNode != null; traceSeqNode = traceSeqNode.getNext())
        {
            block = traceSeqNode.value;
            buildRenderTree(block, rootNode, 1);
        }

        // Coloring runs once the whole tree exists, because each top-level subtree is checked for
        // colors already given to shared blocks inside it.
        colorRenderTree();
    }
    
    /**
     * Recursively build the render tree.
     * <br>
     * A {@link SequenceBlock} with at most one child is removed 
     * from the tree and its child (if any) promoted.
     */
    protected void buildRenderTree(Block block, Node<NodeRenderInfo> parentNode, 
                                   int repeatCount)
    {
        // A RepeatBlock gets no node of its own; its inner block is added with the RepeatBlock's
        // count.
        if (block instanceof RepeatBlock == false)
        {
            BlockRenderInfo blockRenderInfo = getBlockRenderInfo(block);
            // A block with no render info (an empty or undisassemblable instruction range, or an
            // unsupported type) is dropped together with its whole subtree.
            if (blockRenderInfo != null)
            {
                NodeRenderInfo nodeRenderInfo = new NodeRenderInfo(blockRenderInfo, 
                                                                   parentNode.value.getDepth() + 1, 
                                                                   repeatCount);
                // maxDepth counts this node even if it is removed further down when its sequence
                // is flattened.
                if (nodeRenderInfo.getDepth() > maxDepth)
                {
                    maxDepth = nodeRenderInfo.getDepth();
                }
                
                Node<NodeRenderInfo> blockTopNode = parentNode.addChild(nodeRenderInfo);
                
                if (block instanceof SequenceBlock)
                {
                    SequenceBlock seqBlock;
                    Block[] seqBlocks;
                    
                    seqBlock = (SequenceBlock)block;
                    seqBlocks = seqBlock.getBlocks();

                    for (int i = 0; i < seqBlocks.length; i++)
                    {
                        // Children start with repeat 1; a RepeatBlock child brings its own count.
                        buildRenderTree(seqBlocks[i], blockTopNode, 1);
                    }

                    NodeLinkedList<Node<NodeRenderInfo> > childList = blockTopNode.getChildList();
                    // A sequence with zero or one child adds no nesting worth drawing, so its node
                    // is replaced.
                    if (childList.size() <= 1)
                    {                
                        // Promote the child
                        NodeLinkedList<Node<NodeRenderInfo> > parentChildList = parentNode.getChildList();
                        // This node is the parent's tail, because it was the last child added to
                        // parentNode; the recursive calls above only added beneath blockTopNode.
                        parentChildList.removeTail();

                        NodeLinkedList.Node<Node<NodeRenderInfo> > curChildNode;
                        curChildNode = childList.getHead();
                        if (curChildNode != null)
                        {
                            NodeRenderInfo childNodeRenderInfo;

                            childNodeRenderInfo = curChildNode.value.value;
                            
                            // The single child is rebuilt directly under parentNode with the
                            // repeats multiplied: a sequence repeated 2 times that holds one block
                            // repeated 3 times yields that block with repeat 6. Its render info is
                            // already cached, so there is no second disassembly. With no child,
                            // the sequence simply disappears.
                            buildRenderTree(childNodeRenderInfo.getBlockRenderInfo().getBlock(), 
                                            parentNode, repeatCount * childNodeRenderInfo.getRepeatCount());
                        }
                    }
                }
            }
        }
        else
        {
            RepeatBlock repBlock = (RepeatBlock)block;
            
            buildRenderTree(repBlock.getBlock(), parentNode, repBlock.getRepeatCount());
        }
    }
    
    /**
     * Try and color the blocks with as great a contrast as possible.
     */
    protected void colorRenderTree()
    {
        // Shared palette; the indexes the coloring helpers pass around point into it.
        final Color[] colors = BlockColors.BLOCK_COLORS;
        
        Node<NodeRenderInfo> rootNode = renderTree.getRootNode();
        NodeLinkedList<Node<NodeRenderInfo>> rootChildList = rootNode.getChildList();
        
        if (rootChildList != null)
        {
            NodeLinkedList.Node<Node<NodeRenderInfo> > childNode;
            final Set<Color> doNotUseColors = new HashSet<Color>();
            int colorIndex = 0;
            NodeRenderInfo nodeRenderInfo;
            BlockRenderInfo blockRenderInfo;
            BlockType nodeBlockType;
            
            // colorIndex carries from one top-level node to the next, so later subtrees continue
            // further along the palette instead of restarting at 0.
            for (childNode = rootChildList.getHead(); childNode != null; 
                 childNode = childNode.getNext())
            {
                nodeRenderInfo = childNode.value.value;
                blockRenderInfo = nodeRenderInfo.getBlockRenderInfo();
                nodeBlockType = blockRenderInfo.getBlock().getType();
                
                // Only top-level instruction and instruction-group nodes start a coloring pass;
                // other top-level nodes and their subtrees get no color here.
                if (nodeBlockType == BlockType.INSTRUCTION ||
                    nodeBlockType == BlockType.INSTRUCTION_GROUP)
                {
                    colorIndex = colorTopLevelNode(childNode.value, colors, colorIndex, doNotUseColors);
                }
            }
        }
    }
    
    protected int colorTopLevelNode(Node<NodeRenderInfo> topLevelNode,
                                    final Color[] colors, int colorStartIndex,
                                    Set<Color> topLvlDoNotUseColors)
    {
        NodeRenderInfo nodeRenderInfo;
        BlockRenderInfo blockRenderInfo;
        
        nodeRenderInfo = topLevelNode.value;
        blockRenderInfo = nodeRenderInfo.getBlockRenderInfo();
        
        // A top-level block that already has a color was colored by an earlier pass. Its subtree
        // is taken as done: its color joins the top-level set and the palette position does not
        // move.
        if (blockRenderInfo.getColor() == null)
        {
            final Set<Color> doNotUseColors = new HashSet<Color>();
            // The first pass collects colors already given to shared blocks in this subtree by
            // earlier passes, so that new colors here differ from them.
            topLevelNode.depthTraversal(new Visitor<NodeRenderInfo>()
            {
                public void visit(Node<NodeRenderInfo> node)
                {
                    BlockRenderInfo blockRenderInfo;
                    Color color;
                    
                    blockRenderInfo = node.value.getBlockRenderInfo();
                    color = blockRenderInfo.getColor();
                    if (color != null)
                    {
                        doNotUseColors.add(color);
                    }
                }
            });
            
            ColorNodeVisitor colorNodeVisitor = new ColorNodeVisitor(colors, 
                                                                     colorStartIndex, 
                                                                     doNotUseColors);
            // The second pass colors every node still uncolored, advancing through the palette as
            // it goes.
            topLevelNode.depthTraversal(colorNodeVisitor);
            
            // The visitor's next index, or -1 once the palette has run out.
            return colorNodeVisitor.getColorStartIndex();
        }
        else
        {
            topLvlDoNotUseColors.add(blockRenderInfo.getColor());
            
            return colorStartIndex;
        }
    }
    
    /**
     * Visitor that colors uncolored nodes, tracking the next palette index and the colors already
     * used in the current subtree.
     */
    protected class ColorNodeVisitor implements Visitor<NodeRenderInfo>
    {
        protected final Color[] colors;
        /** -1 if none left :-( */
        protected int colorStartIndex;
        /**
         * Colors already in use in this subtree; each newly picked palette color is added.
         */
        protected final Set<Color> doNotUseColors;
        
        public ColorNodeVisitor(Color[] colors, int colorStartIndex, 
                                Set<Color> doNotUseColors)
        {
            this.colors = colors;
            this.colorStartIndex = colorStartIndex;
            this.doNotUseColors = doNotUseColors;
        }
        
        public void visit(Node<NodeRenderInfo> node)
        {
            BlockRenderInfo blockRenderInfo = node.value.getBlockRenderInfo();
            
            // A node that already has a color shows a block colored elsewhere or earlier in this
            // traversal, and keeps that color.
            if (blockRenderInfo.getColor() == null)
            {
                colorStartIndex = colorBlock(blockRenderInfo, colors, 
                                             colorStartIndex, doNotUseColors);

                // On -1 the block was made white and the index stays -1; colorBlock treats a
                // negative start as 0 on later calls.
                if (colorStartIndex >= 0)
                {
                    doNotUseColors.add(colors[colorStartIndex]);
                    
                    colorStartIndex++;
                    // Wraps so that the next search starts after the color just used; with the
                    // 180-entry palette, index 179 is followed by 0.
                    if (colorStartIndex == colors.length) colorStartIndex = 0;
                }
            }
        }
        
        public int getColorStartIndex()
        {
            return colorStartIndex;
        }
    }
    
    /**
     * Try to color a block with the next unused color.
     * 
     * @param colorStartIndex Color index to start looking from (next color).
     * @return Index of the color used, the unchanged start index if the block
     *         is not shared, or -1 if no more colors available for use.
     */
    protected int colorBlock(BlockRenderInfo blockRenderInfo,
                             Color[] colors, int colorStartIndex, 
                             Set<Color> doNotUseColors)
    {
        // Only blocks referenced more than once get a palette color; a block used once is drawn
        // white.
        if (blockRenderInfo.getBlock().getRefCount() > 1)
        {
            // When the set is as large as the palette, the block falls back to white.
            if (doNotUseColors.size() != colors.length)
            {
                int index = colorStartIndex < 0 ? 0 : colorStartIndex;
                
                // Scans forward from the start index and wraps around: with start 5 and colors 5
                // and 6 already taken, it picks index 7 and returns 7.
                while (doNotUseColors.contains(colors[index]) == true)
                {
                    index++;
                    if (index == colors.length) index = 0;
                }
                
                blockRenderInfo.setColor(colors[index]);
                return index;
            }
            else
            {
                blockRenderInfo.setColor(Color.WHITE);
                return -1;
            }
        }
        else
        {
            blockRenderInfo.setColor(Color.WHITE);
            return colorStartIndex;
        }
    }
    
    /**
     * Creates render info the first time a block is seen and caches it; later calls, including
     * those for other occurrences of the same block, get the cached object.
     */
    protected BlockRenderInfo getBlockRenderInfo(Block block)
    {
        BlockRenderInfo blockRenderInfo = blockRenderInfoMap.get(block);
        
        if (blockRenderInfo == null)
        {
            if (block instanceof InstructionBlock)
            {
                InstructionBlock instrBlock;
                Instruction[] instructions;
                LineRendererContext context;

                instrBlock = (InstructionBlock)block;
                
                instructions = null;

                // A block whose start address equals its end address gets no render info. This
                // early return, like the failure returns below, skips the cache, so the block is
                // checked again each time it occurs.
                if (instrBlock.getStartAddress().equals(instrBlock.getEndAddress()) == false)
                {
                    do
                    {
                        try
                        {
                            // A DebuggerException counts as temporary: the loop sleeps, ignores
                            // any interrupt and retries with no limit, so this call blocks until
                            // disassembly succeeds or an address exception ends it.
                            instructions = debugger.getDisassembler().disassemble(instrBlock.getStartAddress(),
                                                                                  instrBlock.getEndAddress());
                        }
                        catch (DebuggerException e)
                        {
                            // Wait a moment and try again.

                            try
                            {
                                Thread.sleep(TIME_BETWEEN_QUERY_ATTEMPTS);
                            }
                            catch (InterruptedException ie)
                            {
                            }
                        }
                        catch (InstructionAddressException e)
                        {
                            // Address errors do not go away on retry, so the loop stops and the
                            // block is dropped.
                            instructions = null;
                            break;
                        }
                        catch (MemoryAddressException e)
                        {
                            instructions = null;
                            break;
                        }
                    } 
                    while (instructions == null);

                    if (instructions == null)
                    {
                        return null;
                    }
                }
                else
                {
                    return null;
                }
                
                // The character-count context measures each rendered line in characters, which are
                // turned into pixels with the fixed charWidth.
                context = new CharacterCountRenderingContext();
                context.setParameterValue("tab size", 
                                          debugger.getArchitecture().getUserInterface().getTabSize());
                
                LineRenderer instrLineRenderer;
                instrLineRenderer = Globals.gArch.getUserInterface().getInstructionDisplayManager()
                                           .getLineRenderer(2);
                
                int maxWidth = 0;
                int renderWidth;
                
                for (int i = 0; i < instructions.length; i++)
                {
                    // Reset before each instruction, so that getPosition gives the length of that
                    // line alone.
                    context.reset();
                    instrLineRenderer.render(context, instructions[i]);

                    renderWidth = context.getPosition() * charWidth;
                    if (renderWidth > maxWidth)
                    {
                        maxWidth = renderWidth;
                    }
                }
                
                // Space for the address column: twice the address size, plus the hex prefix, plus
                // 3 characters. With an address size of 2 and a 1-character prefix, that is 4 + 1
                // + 3 = 8 characters.
                int addressColWidth = (Globals.gArch.getMemoryAddressSize() * 2
                                       + NumberFormat.UNSIGNED_HEXADECIMAL.getPrefix().length()
                                       + 3) * charWidth;
                maxWidth += addressColWidth;
                
                // One text line per instruction, plus one for a symbol label at the start address;
                // 5 instructions with a symbol give 6 * charHeight.
                int blockHeight = instructions.length * charHeight;
                
                if (debugger.getSymbols().lookupSymbol(instrBlock.getStartAddress()) != null)
                {
                    // Account for the symbol name
                    blockHeight += charHeight;
                }
                
                blockRenderInfo = new BlockRenderInfo(block, 
                                           convertToIdString(idStringsAssigned++), 
                                           blockHeight, 
                                           maxWidth, 
                                           instructions);
            }
            else if (block instanceof BlockGroup)
            {
                // A group has no size of its own; calculateRenderDimensions derives its height and
                // width from its children.
                blockRenderInfo = new BlockRenderInfo(block, 
                                           convertToIdString(idStringsAssigned++), 
                                           0, 0,
                                           null);
            }
            else if (block instanceof MarkerBlock)
            {
                // A marker gets an empty id, one text line and a fixed width of 20 characters.
                blockRenderInfo = new BlockRenderInfo(block, 
                                           "",
                                           charHeight,
                                           20 * charWidth,
                                           null);
            }
            
            // Block types not handled above reach here with null and are cached as null.
            blockRenderInfoMap.put(block, blockRenderInfo);
        }
        
        return blockRenderInfo;
    }
    
    protected String convertToIdString(int num)
    {
        // Turns a 0-based counter into letters, as spreadsheet columns are named: 0 is A, 25 is Z,
        // 26 is AA, 27 is AB, 701 is ZZ and 702 is AAA; a negative number gives an empty string.
        StringBuilder str = new StringBuilder();
        int ch;
        
        while (num >= 0)
        {
            ch = 'A' + num % 26;
            str.insert(0, (char)ch);
            // Subtracting 1 after dividing gives base 26 with no zero digit. For 27, the first
            // letter is 'A' + 1 = B, then num = 27 / 26 - 1 = 0 gives A in front, so the result is
            // "AB".
            num = num / 26 - 1;
        }
        
        return str.toString();
    }
}
