package monitor.architecture.generic.debugger.trace;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import monitor.Logger;
import monitor.misc.NodeLinkedList;
import monitor.misc.OffsetVector;

public abstract class Sequence {
	protected HashMap<BigInteger, InstructionBlock> instrBlockMap;
	protected HashMap<BlockGroup, BlockGroup> blockGroups;
	protected HashSet<BigInteger> pastBranchDestAddresses;;
	protected NodeLinkedList<Block> traceSeq;
	protected int nextBlockId;;
	protected BigInteger lastPC;
	protected final String debugName;

	/** ID of the first created block. */
	protected static final int FIRST_BLOCK_ID = 0;

	public Sequence(String debugName) {
		this.debugName = debugName;
		instrBlockMap = new HashMap<BigInteger, InstructionBlock>();
		blockGroups = new HashMap<BlockGroup, BlockGroup>();
		traceSeq = new NodeLinkedList<Block>();
		pastBranchDestAddresses = new HashSet<BigInteger>();
		clear();
	}

	// -----------------------------------------------------------------

	/**
	 * Get the list of blocks in this instruction sequence.
	 * 
	 * @return The list of blocks in this instruction sequence.
	 */
	public NodeLinkedList<Block> getList() {
		return traceSeq;
	}

	/**
	 * Add a block to the tail of the list.
	 * 
	 * @param block Block to add.
	 */
	public NodeLinkedList.Node<Block> addBlock(Block block) {
		return traceSeq.addToTail(block);
	}

	/**
	 * Clear the trace and all cached data.
	 */
	public void clear() {
		instrBlockMap.clear();
		blockGroups.clear();
		traceSeq.clear();
		pastBranchDestAddresses.clear();
		lastPC = null;
		nextBlockId = FIRST_BLOCK_ID;
	}

	// -----------------------------------------------------------------

	/**
	 * Exception thrown when there was an error during the processing of this
	 * trace.  Note that exceptions may be thrown at a later stage of processing
	 * so it is not guaranteed that the trace is in a consistent state.
	 */
	public static class ProcessingException extends Exception {
		public ProcessingException(String msg) {
			super(msg);
		}
	}

	/**
	 * Releases a reference to an InstructionBlock and removes it from the
	 * block map.  The block must not have any other references.
	 *
	 * @param instrBlock The InstructionBlock to check out.
	 */
	protected void checkoutInstrBlock(InstructionBlock instrBlock) {
		// Remove the InstructionBlock from the map.
		if (instrBlock.decrRefCount() != 0)
			throw new RuntimeException("Checking out InstructionBlock with more than one reference!");
		// The reference count must reach exactly zero before removal. Any other result throws, and
		// the map entry stays in place.
		instrBlockMap.remove(instrBlock.getKey());
	}

	/**
	 * Commits an InstructionBlock to the block map.  If a block with the same
	 * key already exists, that block is used instead; otherwise instrBlock is
	 * added to the map and assigned an ID if it has none.  The reference count
	 * of the returned block is incremented by 1.
	 * @param instrBlock The InstructionBlock to commit.
	 * @return The block object with the same key as instrBlock or instrBlock.
	 */
	protected InstructionBlock commitInstrBlock(InstructionBlock instrBlock) {
		// The cache is keyed by the block's key. A second block with the same key is discarded in
		// favour of the cached one, and block identity (==) is what the compression code compares.
		InstructionBlock block = instrBlockMap.get(instrBlock.getKey());
		if (block == null) {
			// Cache the result.
			instrBlockMap.put(instrBlock.getKey(), instrBlock);
			block = instrBlock;
			// A negative ID marks a block that has none yet. Blocks arriving with an ID keep it;
			// the split path relies on this to preserve IDs.
			if (block.getId() < 0)
				block.setId(nextBlockId++);
		}
		// Give back the ID if it was the last one handed out and is not used.
		if (instrBlock.getId() != block.getId())
			if (instrBlock.getId() == nextBlockId - 1)
				nextBlockId--;
		block.incrRefCount();
		return block;
	}

	/**
	 * Commits an InstructionBlock and adds the resulting block to the tail
	 * of this trace.
	 *
	 * @param instrBlock        The InstructionBlock to add.
	 * @param newIdsStart       Only blocks with an ID below this threshold
	 *                          can be recompressed.
	 * @param recmprCandidates  The committed block is added to this set if
	 *                          its ID is less than newIdsStart, indicating it
	 *                          is a compression candidate.
	 * @return The block object with the same key as instrBlock or instrBlock.
	 */
	protected InstructionBlock addInstrBlock(InstructionBlock instrBlock,
											 int newIdsStart,
											 Set<Block> recmprCandidates) {
		InstructionBlock block = commitInstrBlock(instrBlock);

		// Add the block to this trace.
		addBlock(block);

		// If the block is repeating, it is a compression candidate.
		if (block.getId() < newIdsStart)
			recmprCandidates.add(block);

		return block;
	}

	/**
	 * Does post processing of traces.
	 *
	 * @param newIdsStart Blocks with an ID from this value on are new.
	 * @param branchDestAddresses List of branch destination addresses.
	 * @param recmprCandidates List of blocks that may be recompressed.
	 */
	protected void doPostProcessing(int newIdsStart,
									Set<BigInteger> branchDestAddresses,
									Set<Block> recmprCandidates) {
		// Process branches.
		processBranchDestAddresses(branchDestAddresses, recmprCandidates);
		// Destinations are recorded after splitting. The shown code only adds to this set, and
		// clear() empties it.
		pastBranchDestAddresses.addAll(branchDestAddresses);

		// Find the first block we can perform recompression on.
		NodeLinkedList.Node<Block> firstNodeToCompress;
		int firstNodeToCompressIndex;
		// The range runs from the first node holding a candidate up to the node before the first
		// new block. Only that part needs expanding back into plain blocks before recompression.
		RecompressInfo recmprInfo = getRecompressInfo(traceSeq, recmprCandidates,
												newIdsStart);
		if (recmprInfo.firstNode != null) {
			// Expand blocks in the recompression range.
			firstNodeToCompress = expand(traceSeq, recmprInfo.firstNode,
											recmprInfo.lastNode, recmprCandidates);
			firstNodeToCompressIndex = recmprInfo.firstNodeIndex;
		} else {
			// With no candidate found, compression restarts from the head at index 0 and covers
			// the whole trace.
			firstNodeToCompress = traceSeq.getHead();
			firstNodeToCompressIndex = 0;
		}

		// Compress.
		compress(firstNodeToCompress, firstNodeToCompressIndex);
	}

	// -----------------------------------------------------------------

	/**
	 * Processes branches by splitting instruction blocks that contain a branch
	 * destination and replacing them in the trace sequence by the split
	 * blocks.
	 *
	 * @param branchDestAddresses List of branch destination addresses.
	 * @param recmprCandidates    Set of candidates for recompression.
	 */
	protected void processBranchDestAddresses(Set<BigInteger> branchDestAddresses,
										   Set<Block> recmprCandidates) {
		Vector<InstructionBlock> blockMods = new Vector<InstructionBlock>();
		for (Iterator<BigInteger> addrIter = branchDestAddresses.iterator(); addrIter.hasNext();) {
			BigInteger splitAddr = addrIter.next();

			// Find all blocks strictly containing this destination address.
			blockMods.clear();
			Collection<InstructionBlock> blocks = instrBlockMap.values();
			for (Iterator<InstructionBlock> blockIter = blocks.iterator(); blockIter.hasNext();) {
				InstructionBlock block = blockIter.next();
				// The comparison is strict, so an address equal to a block's start or end splits
				// nothing. Only addresses strictly inside a block produce the two halves
				// start..addr and addr..end.
				if ((splitAddr.compareTo(block.getStartAddress()) > 0) &&
					(splitAddr.compareTo(block.getEndAddress()) < 0)) {
					InstructionBlock rblock1 = new InstructionBlock(block.getStartAddress(),
																splitAddr);
					InstructionBlock rblock2 = new InstructionBlock(splitAddr,
																block.getEndAddress());
					// Entries are stored in triples of original, first half, second half. The
					// replace loop below reads them back in exactly that order.
					blockMods.add(block);
					blockMods.add(rblock1);
					blockMods.add(rblock2);
				}
			}

			// Replace all the blocks found with new blocks.
			for (Iterator<InstructionBlock> blockModIter = blockMods.iterator(); blockModIter.hasNext();) {
				InstructionBlock blockToRemove = blockModIter.next();
				InstructionBlock rblock1 = blockModIter.next();
				InstructionBlock rblock2 = blockModIter.next();

				// Remove the original instruction block from the block map.
				instrBlockMap.remove(blockToRemove.getKey());

				// Preserve block ID.
				rblock1.setId(blockToRemove.getId());

				// Add new blocks to cache.
				rblock1 = commitInstrBlock(rblock1);
				rblock2 = commitInstrBlock(rblock2);

				// If the block is in the trace, replace it by the split blocks.
				NodeLinkedList.Node<Block> curBlock = traceSeq.getHead();
				for (; curBlock != null;) {
					Block traceBlock = curBlock.value;
					if (blockToRemove == traceBlock) {
						NodeLinkedList.Node<Block> nodeToRemove = curBlock;
						NodeLinkedList.Node<Block> node1 = traceSeq.addAfter(curBlock, rblock1);
						NodeLinkedList.Node<Block> node2 = traceSeq.addAfter(node1, rblock2);
						// The iterator moves past both inserted nodes before unlinking the
						// original, so the traversal never steps onto a removed node or revisits
						// the new halves.
						curBlock = node2.getNext();
						traceSeq.unlink(nodeToRemove);
					} else
						curBlock = curBlock.getNext();
				}

				// The original block no longer exists, so it can't be a
				// recompression candidate.
				recmprCandidates.remove(blockToRemove);
				instrBlockMap.remove(blockToRemove);
			}
		}
	}

	/**
	 * Normally called within the context of trace processing, this generates
	 * a ProcessingException with the specified error message.
	 *
	 * @param errMsg Error message.
	 * @throws ProcessingException to indicate an error occured.
	 */
	protected void processingError(String errMsg) throws ProcessingException {
		throw new ProcessingException(errMsg);
	}

	// -----------------------------------------------------------------

	/** Stores range recompression information on the trace. */
	protected static class RecompressInfo {
		/**
		 * Create a new RecompressInfo object containing the specified
		 * information.
		 * 
		 * @param firstNode      The first node to expand.  If null,
		 *                       then recompression should start with the first
		 *                       node in the trace.
		 * @param lastNode       Last node in the range to expand.
		 * @param firstNodeIndex Index of the first node in the trace represented by
		 * 						 firstNode.
		 */
		public RecompressInfo(NodeLinkedList.Node<Block> firstNode,
				  NodeLinkedList.Node<Block> lastNode,
				  int firstNodeIndex) {
			this.firstNode = firstNode;
			this.lastNode = lastNode;
			this.firstNodeIndex = firstNodeIndex;
		}
		/** First node in the recompression range. */
		public final NodeLinkedList.Node<Block> firstNode;
		/** Last node in the recompression range. */
		public final NodeLinkedList.Node<Block> lastNode;
		/** Index of the first node in the recompression range. */
		public final int firstNodeIndex;
	}
	/**
	 * Gets the range of nodes in the specified trace sequence where
	 * recompression starts and ends.  The range starts at the first node
	 * containing a recompression candidate and ends at the last node before a
	 * block with an ID of at least newIdsStart.
	 *
	 * @param traceSeq       Trace sequence to search.
	 * @param recmprCandidates    Set of candidates for recompression.
	 * @param newIdsStart   Start of new block identifiers.
	 * @return  A RecompressInfo object determining the boundaries of the
	 * 			recompression window.  If firstNode is null, then
	 * 			recompression can start with the first node in the trace.
	 */
	protected RecompressInfo getRecompressInfo(NodeLinkedList<Block> traceSeq,
													   Set<Block> recmprCandidates,
													   int newIdsStart) {
		NodeLinkedList.Node<Block> firstNode = null;
		NodeLinkedList.Node<Block> lastNode = null;
		NodeLinkedList.Node<Block> curNode = traceSeq.getHead();
		boolean firstNodeFound = false;
		int firstNodeIndex = 0;
		for (;curNode != null; curNode = curNode.getNext()) {
			Block block = curNode.value;

			// Stop the recompression window at the first new block.
			if (block.getId() >= newIdsStart)
				break;

			// Look for the first node containing a recompression candidate.
			if (!firstNodeFound) {
				if (block instanceof BlockGroup) {
					BlockGroup blockGroup = (BlockGroup) block;
					// A group counts as a start point if any block inside it is a candidate. Its
					// expanded length still counts toward the index of nodes before the start.
					if (blockGroup.containsOneOf(recmprCandidates)) {
						firstNode = curNode;
						firstNodeFound = true;
					}
				} else {
					if (recmprCandidates.contains(block)) {
						firstNode = curNode;
						firstNodeFound = true;
					}
				}
			}

			lastNode = curNode;
			// Advance to next block.
			if (!firstNodeFound)
				if (block instanceof BlockGroup)
					firstNodeIndex += ((BlockGroup) block).getExpandedLength();
				else
					firstNodeIndex++;
		}
		// lastNode is set even when no candidate is found, but callers only use it when firstNode
		// is non-null.
		return new RecompressInfo(firstNodeFound ? firstNode : null, lastNode,
								  firstNodeIndex);
	}

	/**
	 * Compress blocks starting from the specified node to the end of the
	 * trace list.
	 * 
	 * @param startNode The node from which compression should start.  The
	 *                  trace defined by the linked list starting at startNode
	 *                  and ending with the tail of the trace list will be
	 *                  compressed.  Note that startNode is removed from the
	 *                  trace list by this function.
	 * @param startNodeIndex Index of startNode in the trace.
	 */
	protected void compress(NodeLinkedList.Node<Block> startNode,
							   int startNodeIndex) {
		NodeLinkedList.Node<Block> endNode = traceSeq.getTail();
		// The tail segment is detached and compressed on its own. It is appended back afterwards,
		// so nodes before startNode are never touched.
		traceSeq.unlink(startNode, endNode);
		NodeLinkedList<Block> cmprList = new NodeLinkedList<Block>(startNode, endNode);
		boolean changed;
		int iterCount = 1;
		// Block-repeat and sequence compression are alternated until neither reports a change,
		// because each pass can expose new patterns for the other.
		do {
			changed = false;
			changed |= compressRepeatingBlocks(cmprList);
			changed |= compressRepeatingSequences(cmprList, startNodeIndex);

			// Repeat the whole process until no further compression takes place.
		} while (changed);
		traceSeq.addToTail(cmprList);
	}

	/**
	 * Expands all block groups from startNode to endNode that contain a
	 * recompression candidate.
	 * 
	 * @param list           The trace list to expand.
	 * @param startNode      The node to start expanding from.
	 * @param endNode        The last node in the range to expand.
	 * @param recmprCandidates    Set of candidates for recompression.
	 * @return The new start of the recompression range.
	 */
	protected NodeLinkedList.Node<Block> expand(NodeLinkedList<Block> list,
							  NodeLinkedList.Node<Block> startNode,
							  NodeLinkedList.Node<Block> endNode,
							  Set<Block> recmprCandidates) {
		NodeLinkedList.Node<Block> curNode = startNode;
		boolean atEnd = false;
		boolean firstNode = true;
		do {
			// atEnd is computed before curNode moves, since expansion unlinks curNode and the end
			// node itself may be replaced.
			atEnd = (curNode == endNode);
			Block block = curNode.value;
			if (block instanceof BlockGroup) {
				BlockGroup blockGroup = (BlockGroup) block;
				if (blockGroup.containsOneOf(recmprCandidates)) {
					// Remove the block and expand it.
					for (Iterator<Block> blockIter = blockGroup.expandIterator(); blockIter.hasNext();) {
						NodeLinkedList.Node<Block> node = list.addBefore(curNode, blockIter.next());
						// If the first node in the range is expanded, the returned start becomes
						// the first inserted child, because the original node no longer exists.
						if (firstNode) {
							startNode = node;
							firstNode = false;
						}
					}
					curNode = list.unlink(curNode);
				} else {
					curNode = curNode.getNext();
				}
			} else {
				curNode = curNode.getNext();
			}
			// Only the first visited node can move the returned start. A later expansion must not
			// change it.
			firstNode = false;
		} while (!atEnd);
		// Return the first node in the window.
		return startNode;
	}

	// -----------------------------------------------------------------

	/**
	 * Stores information about a repeat sequence detected in an instruction
	 * sequence.
	 */
	protected static class RepeatSequenceInfo {
		/** Sequence length. */
		private final int length;
		/** Locations of all instances of this sequence in the trace. */
		private final Vector<Integer> startPos;
		/** Sequence block. */
		private final SequenceBlock seqBlock;

		public RepeatSequenceInfo(SequenceBlock seqBlock, int length, int firstStartPos) {
			this.seqBlock = seqBlock;
			this.length = length;
			startPos = new Vector<Integer>();
			addStartPosition(firstStartPos);
		}

		/**
		 * Get the sequence block.
		 */
		public SequenceBlock getSequenceBlock() {
			return seqBlock;
		}

		/**
		 * Adds a start position for this repeating sequence, keeping the
		 * positions sorted. If the start position is already present, nothing
		 * is added.
		 *
		 * @param startPosToAdd The start position to add.
		 */
		public void addStartPosition(int startPosToAdd) {
			// binarySearch keeps startPos sorted without duplicates. A negative result encodes the
			// insertion point as -(point)-1.
			int index = Collections.binarySearch(startPos, Integer.valueOf(startPosToAdd));
			if (index < 0) startPos.add(-index - 1, Integer.valueOf(startPosToAdd));
		}

		/**
		 * Removes a start position from the set of start positions. Note that
		 * this method only removes this range from the range info object. The
		 * range in its entirety must be deleted by the caller.
		 *
		 * @param startPosToRemove The start position to remove. If the start
		 * position is not present, no action is taken.
		 */
		public void removeStartPosition(int startPosToRemove) {
			int index = Collections.binarySearch(startPos, Integer.valueOf(startPosToRemove));
			if (index >= 0) startPos.removeElementAt(index);
		}

		/**
		 * @param startPosToCheck Start position of the repeat range to check.
		 * @return True if this range contains a range with start position
		 * 		   startPosToCheck.
		 */
		public boolean hasStartPosition(int startPosToCheck) {
			int index = Collections.binarySearch(startPos, Integer.valueOf(startPosToCheck));
			return index >= 0;
		}

		/**
		 * Returns the start positions of all instances of this sequence.
		 *
		 * @return Start positions of all instances of this sequence.
		 */
		public Vector<Integer> getStartPositions() {
			return startPos;
		}

		/**
		 * Returns the number of instances of this sequence.
		 *
		 * @return Number of instances of this sequence.
		 */
		public int getInstanceCount() {
			return startPos.size();
		}

		/**
		 * Returns the sequence length.
		 *
		 * @return Sequence length.
		 */
		public int getLength() {
			return length;
		}

		/**
		 * Returns a string containing information about this range info
		 * object.
		 *
		 * @return String containing information about this range info
		 *         object.
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("length=");
			builder.append(length);
			builder.append(",");
			builder.append("starting positions=[");
			for (Iterator<Integer> iter = startPos.iterator(); iter.hasNext();) {
				builder.append(iter.next());
				if (iter.hasNext())
					builder.append(", ");
			}
			builder.append("]");
			return builder.toString();
		}
	}

	/**
	 * Stores information about one block that is part of a repeating
	 * sequence.
	 */
	protected static class RepeatSequenceBlockInfo {
		/** Start position of the repeat sequence containing this block. */
		private final int startPos;
		/** Position of the block within the sequence. */
		private final int posInSeq;
		/** Information about the sequence. */
		private final RepeatSequenceInfo seqInfo;

		/**
		 * Initializes a repeat sequence block.
		 *
		 * @param startPos Start of the sequence in the list of blocks.
		 * @param posInSeq Position of the block within the sequence.
		 * @param seqInfo Sequence
		 */
		public RepeatSequenceBlockInfo(int startPos, int posInSeq, RepeatSequenceInfo seqInfo) {
			this.startPos = startPos;
			this.posInSeq = posInSeq;
			this.seqInfo = seqInfo;
		}

		/**
		 * Returns start position.
		 *
		 * @return Start position.
		 */
		public int getStartPosition() {
			return startPos;
		}

		/**
		 * Returns position in sequence.
		 *
		 * @return Position in sequence.
		 */
		public int getPosInSequence() {
			return posInSeq;
		}

		/**
		 * Returns information about the sequence containing this block.
		 *
		 * @return Sequence information.
		 */
		public RepeatSequenceInfo getSequenceInfo() {
			return seqInfo;
		}

		/**
		 * Returns string containing information about this block.
		 *
		 * @return String containing information about this block.
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("startPos=");
			builder.append(startPos);
			builder.append(",");
			builder.append("posInSeq=");
			builder.append(posInSeq);
			builder.append(",");
			builder.append(seqInfo.toString());
			return builder.toString();
		}
	}

	/**
	 * Compresses repeat sequences in the specified list.
	 *
	 * @param list     List of instruction blocks.
	 * @param startIndex Index of the first block of the list in the actual
	 *                 trace sequence.
	 * @return true if at least one repeating pattern was detected and compressed.
	 */
	protected boolean compressRepeatingSequences(NodeLinkedList<Block> list,
													 int startIndex) {
		boolean changed = false;
		if (list.size() == 0) return changed;

		// Enumerate all sequences.
		list.setIndexOffset(-startIndex);
		RepeatingSequencesInfo allSeqInfo = enumerateRepeatingSequences(list, startIndex);

		// Split overlapping sequences.
		for (int index = startIndex; index < allSeqInfo.allBlockInfo.size();)
			index = processRepeatingSequenceBlock(allSeqInfo, index);

		// Purge redundant entries in the repeat block map.
		pruneRedundantRepeatSequences(allSeqInfo);
		changed = (allSeqInfo.seqMap.size() > 0);

		// Compress using the list of repeat blocks.
		doRepeatingSequencesCompression(allSeqInfo);

		return changed;
	}

	/**
	 * Used to pass information about enumerated repeating sequences between
	 * certain methods.
	 */
	protected final static class RepeatingSequencesInfo {
		/** A vector of lists of repeat sequence block information. */
		public final Vector<NodeLinkedList<RepeatSequenceBlockInfo>> allBlockInfo;
		/** A hash map of sequence information objects. */
		public final HashMap<SequenceBlock, RepeatSequenceInfo> seqMap;
		/** The list of blocks comprising this sequence. */
		public final NodeLinkedList<Block> traceSeq;
		/** Real position in the trace. */
		public final int firstIndex;

		/**
		 * Initializes a new instance of this class with the specified arguments.
		 *
		 * @param allBlockInfo A vector of lists of repeat sequence block information.
		 * @param seqMap A hash map of sequence information objects.
		 * @param traceSeq The list of blocks comprising this sequence.
		 * @param firstIndex First index of the range being compressed.
		 */
		public RepeatingSequencesInfo(Vector<NodeLinkedList<RepeatSequenceBlockInfo>> allBlockInfo,
							   HashMap<SequenceBlock, RepeatSequenceInfo> seqMap,
							   NodeLinkedList<Block> traceSeq,
							   int firstIndex) {
			this.allBlockInfo = allBlockInfo;
			this.seqMap = seqMap;
			this.traceSeq = traceSeq;
			this.firstIndex = firstIndex;
		}
	}

	/**
	 * Enumerates all repeating sequences and returns an object that
	 * stores the information enumerated.
	 *
	 * @param traceSeq  Trace list to process.
	 * @param startIndex Index of the first block of traceSeq in the trace.
	 * @return The enumerated repeating sequences.
	 */
	protected RepeatingSequencesInfo enumerateRepeatingSequences(NodeLinkedList<Block> traceSeq,
															int startIndex) {
		// These are the last three nodes. A sequence start must leave room for a match at least
		// two blocks later, so the outer loop stops at the third-from-last node. On lists shorter
		// than three, entries repeat the head.
		NodeLinkedList.Node[] lastNodes = new NodeLinkedList.Node[3];
		lastNodes[0] = traceSeq.getTail();
		for (int i=1; i < lastNodes.length; i++) {
			NodeLinkedList.Node prev = lastNodes[i-1].getPrev();
			lastNodes[i] = (prev != null) ? prev : lastNodes[i-1];
		}
		Vector<NodeLinkedList<RepeatSequenceBlockInfo>> allBlockInfo = new OffsetVector<NodeLinkedList<RepeatSequenceBlockInfo>>(-startIndex, traceSeq.size());
		for (int i=0; i < traceSeq.size(); i++)
			allBlockInfo.add(null);
		HashMap<SequenceBlock, RepeatSequenceInfo> seqMap = new HashMap<SequenceBlock, RepeatSequenceInfo>();
		NodeLinkedList.Node<Block> seqStart = traceSeq.getHead();
		int seqStartIndex = startIndex;
		Vector<SequenceBlock> sequences = new Vector<SequenceBlock>();
		while (seqStart != lastNodes[2]) {
			if ((seqStart.value.getType() == BlockType.INSTRUCTION) ||
				(seqStart.value.getType() == BlockType.INSTRUCTION_GROUP)) {
				// Compare against every node starting two positions later.
				sequences.clear();
				// The second start begins two positions later because a repeat of length 2 or more
				// cannot begin at the very next block without overlapping itself.
				NodeLinkedList.Node<Block> seqStart2 = seqStart.getNext().getNext();
				int seqStart2Index = seqStartIndex + 2;
				Vector<RepeatSequenceInfo> seqInfos = new Vector<RepeatSequenceInfo>();
				NodeLinkedList.Node<Block> startOfFirstMatch = null;
				while ((seqStart2 != null) && (seqStart2 != lastNodes[0])) {
					if (seqStart.value == seqStart2.value) {
						int matchLength = matchMaximalRepeatingSequence(seqStart, seqStart2,
																	startOfFirstMatch);
						if (matchLength > 1) {
							if (startOfFirstMatch == null)
								startOfFirstMatch = seqStart2;
							// This is a sequence of at least two instructions.  Get or create an
							// entry for this sequence.
							seqInfos.ensureCapacity(matchLength - 2 + 1);
							while (matchLength - 2 >= seqInfos.size())
								seqInfos.add(null);
							RepeatSequenceInfo seqInfo = seqInfos.elementAt(matchLength - 2);
							if (seqInfo == null) {
								Block[] seqBlocks = new Block[matchLength];
								NodeLinkedList.Node<Block> curNode = seqStart;
								for (int i = 0; i < matchLength; i++) {
									seqBlocks[i] = curNode.value;
									curNode = curNode.getNext();
								}
								SequenceBlock seqBlock = new SequenceBlock(seqBlocks);
								seqInfo = seqMap.get(seqBlock);
								if (seqInfo == null) {
									// The sequence was not found, create a new entry in the map.
									seqInfo = new RepeatSequenceInfo(seqBlock,
																	 matchLength,
																	 seqStartIndex);
									seqMap.put(seqBlock, seqInfo);
								} else {
									// The sequence already exists from an earlier start, so this
									// start is added as one more instance.
									seqInfo.addStartPosition(seqStartIndex);
								}
							}
							seqInfos.set(matchLength - 2, seqInfo);
							seqInfo.addStartPosition(seqStart2Index);
						}
					}
					seqStart2 = seqStart2.getNext();
					seqStart2Index++;
				}

				// Now update the list of block information.
				for (int seqInfoIndex=0; seqInfoIndex < seqInfos.size(); seqInfoIndex++) {
					RepeatSequenceInfo seqInfo = seqInfos.elementAt(seqInfoIndex);
					if (seqInfo != null) {
						for (Iterator<Integer> startPosIter = seqInfo.getStartPositions().iterator();
							 startPosIter.hasNext();) {

							// Get start position inside the actual trace sequence.
							int startPos = startPosIter.next().intValue();

							// Add information for this sequence at this start position.
							if (findRepeatingSequence(allBlockInfo, startPos, seqInfo.getLength()) == null)
								fillInRepeatingSequenceBlockInfo(allBlockInfo, startPos, seqInfo);

							// If there are shorter sequences, add information for them.
							for (int shorterSeqIndex=0; shorterSeqIndex < seqInfoIndex; shorterSeqIndex++) {
								RepeatSequenceInfo shorterSeqInfo = seqInfos.elementAt(shorterSeqIndex);
								if (shorterSeqInfo != null) {
									if (findRepeatingSequence(allBlockInfo, startPos, shorterSeqInfo.getLength()) == null)
										fillInRepeatingSequenceBlockInfo(allBlockInfo, startPos, shorterSeqInfo);

									// Propagate the additional positions the sub-sequence was discovered
									// at.
									shorterSeqInfo.addStartPosition(startPos);
								}
							}
						}
					}
				}
			}
			seqStart = seqStart.getNext();
			seqStartIndex++;
		}
		return new RepeatingSequencesInfo(allBlockInfo, seqMap, traceSeq,
										  startIndex);
	}

	/**
	 * Returns the number of equal blocks representing a maximal sequence
	 * starting at seqStart1 and seqStart2.
	 *
	 * @param seqStart1 The sequence that serves as the reference position.
	 * @param seqStart2 The sequence that serves as the second reference
	 *                  position.
	 * @param startOfFirstMatch This is a node the algorithm should not pass.
	 * 							If it passes that node it means the same
	 * 							sequence should be matched again. Set to null
	 * 							otherwise.
	 * @return Available match length representing a maximal repeating sequence.
	 */
	protected int matchMaximalRepeatingSequence(NodeLinkedList.Node<Block> seqStart1,
												   NodeLinkedList.Node<Block> seqStart2,
												   NodeLinkedList.Node<Block> startOfFirstMatch) {
		int matchLength = 1;
		// Match all values in seq1 with those in seq2.
		NodeLinkedList.Node<Block> seq1 = seqStart1.getNext();
		NodeLinkedList.Node<Block> seq2 = seqStart2.getNext();
		// Matching stops where a block equals the previous one. Runs of the same block are left
		// for compressRepeatingBlocks to turn into a RepeatBlock.
		Block prevBlock = seqStart1.value;
		// Do not go past the start of the trace that matched starting at
		// seqStart2.  Otherwise, bogus sequences will overlap.
		while ((seq1 != seqStart2) && (seq1 != startOfFirstMatch) &&
				(seq2 != null) && (seq1.value == seq2.value) &&
				(seq1.value != prevBlock) &&
				((seq1.value.getType() == BlockType.INSTRUCTION) ||
					(seq1.value.getType() == BlockType.INSTRUCTION_GROUP))) {
			matchLength++;
			prevBlock = seq1.value;
			seq1 = seq1.getNext();
			seq2 = seq2.getNext();
		}

		return matchLength;
	}

	/**
	 * Fill in information about the sequence into allBlockInfo.
	 *
	 * @param allBlockInfo A vector of lists of repeat sequence block information.
	 * @param startIndex Start position of the sequence.
	 * @param seqInfo Sequence information.
	 */
	protected void fillInRepeatingSequenceBlockInfo(Vector<NodeLinkedList<RepeatSequenceBlockInfo>> allBlockInfo,
			int startIndex, RepeatSequenceInfo seqInfo) {

		// Populate the block information list for this sequence.
		int endIndex = startIndex + seqInfo.getLength();
		for (int index=startIndex, pos=0; index < endIndex; index++, pos++) {
			NodeLinkedList<RepeatSequenceBlockInfo> blockInfo = allBlockInfo.elementAt(index);
			if (blockInfo == null) {
				blockInfo = new NodeLinkedList<RepeatSequenceBlockInfo>();
				allBlockInfo.set(index, blockInfo);
			}
			blockInfo.addToTail(new RepeatSequenceBlockInfo(startIndex, pos, seqInfo));
		}
	}

	/**
	 * Processes a block.
	 *
	 * @param allSeqInfo Structure containing all block information.
	 * @param startIndex Start position of the sequence in the list of blocks.
	 * @return Returns the index of the next block to process.
	 */
	protected int processRepeatingSequenceBlock(RepeatingSequencesInfo allSeqInfo,
			int startIndex) {
		int nextIndex = startIndex + 1;
		NodeLinkedList<RepeatSequenceBlockInfo> seqBlockInfoList;
		try {
			seqBlockInfoList = allSeqInfo.allBlockInfo.elementAt(startIndex);
		} catch (ArrayIndexOutOfBoundsException e) {
			// Log the offending index before rethrowing.
			int x = 5;
			Logger.debug("startIndex="+startIndex+" offset="+((OffsetVector) allSeqInfo.allBlockInfo).getIndexOffset());
			throw e;
		}
		if (seqBlockInfoList != null)
			for (NodeLinkedList.Node<RepeatSequenceBlockInfo> seqBlockInfo = seqBlockInfoList.getHead();
				seqBlockInfo != null; seqBlockInfo = seqBlockInfo.getNext()) {
			// Overlaps are checked only once per sequence instance, from the entry at its first
			// block.
			if (seqBlockInfo.value.getPosInSequence() == 0) {
				Vector<Integer> splitStartPositions = checkRepeatingSequenceOverlaps(allSeqInfo,
																					 seqBlockInfo.value);
				// Continue from the earliest start position affected by a split.
				for (Iterator<Integer> iter = splitStartPositions.iterator(); iter.hasNext();) {
					int startPos = iter.next().intValue();
					if (startPos < nextIndex)
						nextIndex = startPos;
				}
			}
		}
		return nextIndex;
	}

	/** 
	 * Checks all sequences that partially overlap with the specified
	 * sequence and splits them if needed.
	 * 
	 * @param allSeqInfo        Structure containing all block information.
	 * @param seqBlockToCheckInfo Sequence block to check.
	 * @return Vector containing the list of start positions created by all
	 * 		   the split operations.  Note that this list can contain an
	 * 		   item more than one time if multiple blocks were split.
	 */
	protected Vector<Integer> checkRepeatingSequenceOverlaps(RepeatingSequencesInfo allSeqInfo,
											RepeatSequenceBlockInfo seqBlockToCheckInfo) {
		RepeatSequenceInfo seqToCheckInfo = seqBlockToCheckInfo.getSequenceInfo();
		Vector<Integer> splitStartPositions = new Vector<Integer>();

		// Consider the first block of the sequence.
		// Split sequences that start before this sequence and end inside it.
		NodeLinkedList<RepeatSequenceBlockInfo> seqBlockInfoList =
				allSeqInfo.allBlockInfo.elementAt(seqBlockToCheckInfo.getStartPosition());
		NodeLinkedList.Node<RepeatSequenceBlockInfo> seqBlockInfoNode =
				seqBlockInfoList.getHead();
		while (seqBlockInfoNode != null) {
			RepeatSequenceBlockInfo seqBlockInfo = seqBlockInfoNode.value;
			RepeatSequenceInfo seqInfo = seqBlockInfo.getSequenceInfo();
			if (seqToCheckInfo != seqInfo) {
				// This catches a sequence that starts before the checked one and ends inside it.
				// It is split at the checked sequence's start so that its first part ends just
				// before it.
				if ((seqBlockInfo.getStartPosition() < seqBlockToCheckInfo.getStartPosition()) &&
					((seqBlockInfo.getStartPosition() + seqInfo.getLength()) <
						 (seqBlockToCheckInfo.getStartPosition() + seqToCheckInfo.getLength()))) {
					NodeLinkedList.Node<RepeatSequenceBlockInfo> nextNode = seqBlockInfoNode.getNext();
					Vector<Integer> thisSplitStartPositions =
						splitRepeatingSequence(allSeqInfo, seqToCheckInfo, seqBlockInfo,
											   seqBlockInfo.getPosInSequence());
					splitStartPositions.addAll(thisSplitStartPositions);
					// The next node is captured before splitting because the split can unlink the
					// current node. If it was the last node and new entries were appended,
					// scanning resumes at the new tail.
					seqBlockInfoNode = (nextNode != null) ? nextNode :
										((thisSplitStartPositions.size() > 0) ? seqBlockInfoList.getTail() :
										null);
				} else
					seqBlockInfoNode = seqBlockInfoNode.getNext();
			} else
				seqBlockInfoNode = seqBlockInfoNode.getNext();
		}

		// Consider the last block of the sequence.
		// Split sequences that start inside this sequence and end after it.
		seqBlockInfoList =
			allSeqInfo.allBlockInfo.elementAt(seqBlockToCheckInfo.getStartPosition() +
							seqBlockToCheckInfo.getSequenceInfo().getLength() - 1);
		seqBlockInfoNode = seqBlockInfoList.getHead();
		while (seqBlockInfoNode != null) {
			RepeatSequenceBlockInfo seqBlockInfo = seqBlockInfoNode.value;
			RepeatSequenceInfo seqInfo = seqBlockInfo.getSequenceInfo();
			if (seqInfo != seqToCheckInfo) {
				if ((seqBlockInfo.getStartPosition() > seqBlockToCheckInfo.getStartPosition()) &&
					((seqBlockInfo.getStartPosition() + seqInfo.getLength()) >
						 (seqBlockToCheckInfo.getStartPosition() + seqToCheckInfo.getLength()))) {
					// Only split sequences that occur less often, or as often and
					// are not longer.
					if ((seqInfo.getInstanceCount() < seqToCheckInfo.getInstanceCount()) ||
						((seqInfo.getInstanceCount() == seqToCheckInfo.getInstanceCount()) &&
							( seqInfo.getLength() <= seqToCheckInfo.getLength()))) {
						NodeLinkedList.Node<RepeatSequenceBlockInfo> nextNode = seqBlockInfoNode.getNext();
						Vector<Integer> thisSplitStartPositions =
							splitRepeatingSequence(allSeqInfo, seqToCheckInfo, seqBlockInfo,
												   seqBlockInfo.getPosInSequence() + 1);
						splitStartPositions.addAll(thisSplitStartPositions);
						seqBlockInfoNode = (nextNode != null) ? nextNode :
											((thisSplitStartPositions.size() > 0) ? seqBlockInfoList.getTail() :
											 null);
					} else
						seqBlockInfoNode = seqBlockInfoNode.getNext();
				} else
					seqBlockInfoNode = seqBlockInfoNode.getNext();
			} else
				seqBlockInfoNode = seqBlockInfoNode.getNext();
		}
		return splitStartPositions;
	}

	/**
	 * Splits the sequence identified by seqBlockToSplitInfo into two
	 * sequences at splitIndex.
	 *
	 * @param allSeqInfo          Structure containing all sequence information.
	 * @param seqCausingSplitInfo Sequence causing the split.  Only instances
	 * 							  of the sequence to split that partially
	 * 							  overlap an instance of this sequence are
	 * 							  removed.
	 * @param seqBlockToSplitInfo Sequence to split.  Every occurrence of this
	 * 							  sequence is split at position splitIndex
	 * 							  relative to its start.
	 * @param splitIndex          Index relative to the start of seqToSplitInfo where the sequence will be
	 *                            split.
	 * @return Vector containing the list of start positions created by all
	 * 		   the split operations.
	 */
	protected Vector<Integer> splitRepeatingSequence(RepeatingSequencesInfo allSeqInfo,
									 RepeatSequenceInfo seqCausingSplitInfo,
									 RepeatSequenceBlockInfo seqBlockToSplitInfo,
									 int splitIndex) {
		RepeatSequenceInfo seqToSplitInfo = seqBlockToSplitInfo.getSequenceInfo();
		int seqLength = seqToSplitInfo.getLength();
		// A part shorter than two blocks is not a sequence, so such halves are not recorded.
		boolean splitFirst = splitIndex >= 2;
		boolean splitSecond = ((seqToSplitInfo.getLength() - splitIndex) >= 2);
		Vector<Integer> seqStartPositions = seqToSplitInfo.getStartPositions();
		int length = seqStartPositions.size();
		Vector<Integer> splitStartPositions = new Vector<Integer>();
		for (Iterator<Integer> startPosIter = seqStartPositions.iterator(); startPosIter.hasNext();) {
			// Create both sequences.
			int seqToSplitStartIndex = startPosIter.next().intValue();
			if (splitFirst) {
				int seqStartIndex = seqToSplitStartIndex;
				int seqLength1 = splitIndex;
				NodeLinkedList.Node<RepeatSequenceBlockInfo> splitSeqBlockInfoNode =
						findRepeatingSequence(allSeqInfo.allBlockInfo, seqStartIndex,
											  seqLength1);
				if (splitSeqBlockInfoNode == null) {
					RepeatSequenceInfo seqInfo = getRepeatSequenceInfo(allSeqInfo,
															   seqStartIndex, seqLength1);
					fillInRepeatingSequenceBlockInfo(allSeqInfo.allBlockInfo, seqStartIndex,
													 seqInfo);
				}
			}
			if (splitSecond) {
				int seqStartIndex = seqToSplitStartIndex + splitIndex;
				int seqLength2 = seqToSplitInfo.getLength() - splitIndex;
				NodeLinkedList.Node<RepeatSequenceBlockInfo> splitSeqInfoNode =
						findRepeatingSequence(allSeqInfo.allBlockInfo, seqStartIndex,
											  seqLength2);
				if (splitSeqInfoNode == null) {
					RepeatSequenceInfo seqInfo = getRepeatSequenceInfo(allSeqInfo,
															   seqStartIndex, seqLength2);
					fillInRepeatingSequenceBlockInfo(allSeqInfo.allBlockInfo, seqStartIndex,
													 seqInfo);
				}
			}

			// Go through block information and remove this instance if it
			// partially overlaps the sequence causing the split.
			NodeLinkedList<RepeatSequenceBlockInfo> blockInfo = allSeqInfo.allBlockInfo.elementAt(seqToSplitStartIndex);
			NodeLinkedList.Node<RepeatSequenceBlockInfo> curSeqBlockInfoNode = blockInfo.getHead();
			boolean split = false;
			while ((curSeqBlockInfoNode != null) && !split) {
				if (curSeqBlockInfoNode.value.getSequenceInfo() == seqCausingSplitInfo) {
					RepeatSequenceBlockInfo seqBlockInfo = curSeqBlockInfoNode.value;
					boolean startIn = (seqToSplitStartIndex >= seqBlockInfo.getStartPosition()) &&
										(seqToSplitStartIndex < seqBlockInfo.getStartPosition() +
													 seqCausingSplitInfo.getLength());
					int seqToSplitEnd = seqToSplitStartIndex + seqToSplitInfo.getLength() - 1;
					boolean endIn = (seqToSplitEnd >= seqBlockInfo.getStartPosition()) &&
										(seqToSplitEnd < seqBlockInfo.getStartPosition() +
													 seqCausingSplitInfo.getLength());
					// An instance is removed only when exactly one of its ends lies inside the
					// causing sequence, meaning a partial overlap. Instances fully inside or fully
					// outside are kept.
					if (startIn != endIn) {
						removeRepeatingSequenceInstance(allSeqInfo.allBlockInfo, seqToSplitInfo, seqToSplitStartIndex);
						// Removing through the iterator is required here because the positions
						// vector is being iterated.
						startPosIter.remove();
						splitStartPositions.add(Integer.valueOf(seqToSplitStartIndex));
						split = true;
					}
				}
				if (!split) curSeqBlockInfoNode = curSeqBlockInfoNode.getNext();
			}

			// Start is fine, check end.
			blockInfo = allSeqInfo.allBlockInfo.elementAt(seqToSplitStartIndex +
										seqToSplitInfo.getLength() - 1);
			curSeqBlockInfoNode = blockInfo.getHead();
			while ((curSeqBlockInfoNode != null) && !split) {
				if (curSeqBlockInfoNode.value.getSequenceInfo() == seqCausingSplitInfo) {
					RepeatSequenceBlockInfo seqBlockInfo = curSeqBlockInfoNode.value;
					boolean startIn = (seqToSplitStartIndex >= seqBlockInfo.getStartPosition()) &&
										(seqToSplitStartIndex < seqBlockInfo.getStartPosition() +
													 seqCausingSplitInfo.getLength());
					int seqToSplitEnd = seqToSplitStartIndex + seqToSplitInfo.getLength() - 1;
					boolean endIn = (seqToSplitEnd >= seqBlockInfo.getStartPosition()) &&
										(seqToSplitEnd < seqBlockInfo.getStartPosition() +
													 seqCausingSplitInfo.getLength());
					if (startIn != endIn) {
						removeRepeatingSequenceInstance(allSeqInfo.allBlockInfo, seqToSplitInfo, seqToSplitStartIndex);
						startPosIter.remove();
						splitStartPositions.add(Integer.valueOf(seqToSplitStartIndex));
						split = true;
					}
				}
				if (!split) curSeqBlockInfoNode = curSeqBlockInfoNode.getNext();
			}
		}

		// If there is only one sequence left, then purge seqToSplitInfo completely.
		if (seqStartPositions.size() == 1) {
			int startPos = seqStartPositions.get(0).intValue();
			removeRepeatingSequenceInstance(allSeqInfo.allBlockInfo, seqToSplitInfo, startPos);
			seqStartPositions.removeElementAt(0);
			splitStartPositions.add(Integer.valueOf(startPos));
		}
		return splitStartPositions;
	}

	/**
	 * Removes the specified repeating sequence instance detected previously.
	 *
	 * @param allBlockInfo A vector of lists of repeat sequence block information.
	 * @param seqInfo The sequence to remove.
	 * @param startPos Position of the sequence.
	 */
	protected void removeRepeatingSequenceInstance(Vector<NodeLinkedList<RepeatSequenceBlockInfo>> allBlockInfo,
													   RepeatSequenceInfo seqInfo,
													   int startPos) {
		// Check that the sequence we are trying to remove was detected previously.
		if (!seqInfo.getStartPositions().contains(Integer.valueOf(startPos)))
			throw new IllegalStateException("Start position of sequence not found " +
						"in the sequence information vector. (" + seqInfo + ")");

		// Find the block information for all blocks comprising this sequence and
		// remove that instance.
		for (int i=0; i < seqInfo.getLength(); i++) {
			NodeLinkedList<RepeatSequenceBlockInfo> blockInfo = allBlockInfo.elementAt(startPos + i);
			NodeLinkedList.Node<RepeatSequenceBlockInfo> curSeqBlockInfoNode = blockInfo.getHead();
			while (curSeqBlockInfoNode != null) {
				if ((curSeqBlockInfoNode.value.getSequenceInfo() == seqInfo) &&
						(curSeqBlockInfoNode.value.getPosInSequence() == i)) {
					blockInfo.unlink(curSeqBlockInfoNode);
					break;
				}
				curSeqBlockInfoNode = curSeqBlockInfoNode.getNext();
			}
		}
	}

	/**
	 * Finds the entry identifying the start of the specified repeating
	 * sequence or returns null if such an entry could not be found.
	 *
	 * @param allBlockInfo A vector of lists of repeat sequence block information.
	 * @param index Index of the sequence to look for.
	 * @param length Length of the sequence to look for.
	 * @return Node identifying the block.
	 */
	protected NodeLinkedList.Node<RepeatSequenceBlockInfo>
		findRepeatingSequence(Vector<NodeLinkedList<RepeatSequenceBlockInfo>> allBlockInfo,
								int index,
								int length) {
		NodeLinkedList<RepeatSequenceBlockInfo> blockSeqInfoList =
			allBlockInfo.elementAt(index);
		if (blockSeqInfoList != null)
			for (NodeLinkedList.Node<RepeatSequenceBlockInfo> seqBlockInfoNode = blockSeqInfoList.getHead();
				 seqBlockInfoNode != null; seqBlockInfoNode = seqBlockInfoNode.getNext()) {
			if ((seqBlockInfoNode.value.getPosInSequence() == 0) &&
				(seqBlockInfoNode.value.getSequenceInfo().getLength() == length))
				return seqBlockInfoNode;
		}
		return null;
	}

	/**
	 * Given the starting position and length of a repeat sequence generated
	 * from a split operation, returns the sequence information for that sequence.
	 * If the sequence does not exist, a new one is created and added to the
	 * sequence map.  Otherwise, the start position is added to the
	 * existing sequence.
	 *
	 * @param allSeqInfo Structure containing all sequence information.
	 * @param seqStartIndex Start index of the sequence represented in the
	 * 			block map.
	 * @param length Length of the sequence.
	 * @return Sequence information for that sequence.
	 */
	protected RepeatSequenceInfo getRepeatSequenceInfo(RepeatingSequencesInfo allSeqInfo,
												int seqStartIndex,
												int length) {
		Block[] seqBlocks = new Block[length];
		NodeLinkedList.Node<Block> curBlock = allSeqInfo.traceSeq.getNodeAt(seqStartIndex);
		for (int i=0; i < seqBlocks.length; i++) {
			seqBlocks[i] = curBlock.value;
			curBlock = curBlock.getNext();
		}
		SequenceBlock seqBlock = new SequenceBlock(seqBlocks);
		RepeatSequenceInfo seqInfo = allSeqInfo.seqMap.get(seqBlock);
		if (seqInfo == null) {
			// The sequence was not found, create a new entry in the map.
			seqInfo = new RepeatSequenceInfo(seqBlock, length, seqStartIndex);
			allSeqInfo.seqMap.put(seqBlock, seqInfo);
		} else seqInfo.addStartPosition(seqStartIndex);
		return seqInfo;
	}

	/**
	 * Prunes repeat sequences that are redundant with other sequences.
	 *
	 * @param allSeqInfo Structure containing all repeat sequence information.
	 */
	protected void pruneRedundantRepeatSequences(RepeatingSequencesInfo allSeqInfo) {
		for (Iterator<RepeatSequenceInfo> seqIter = allSeqInfo.seqMap.values().iterator();
			 seqIter.hasNext();) {
			RepeatSequenceInfo seqToCheckInfo = seqIter.next();
			Vector<Integer> seqToCheckStartPositions = seqToCheckInfo.getStartPositions();
			boolean removeSeq = true;
			if (seqToCheckStartPositions.size() > 0) {
				removeSeq = false;

				// Check every other sequence covering the first block of the
				// first instance of this sequence.
				int firstStartPos = seqToCheckStartPositions.elementAt(0).intValue();
				NodeLinkedList<RepeatSequenceBlockInfo> seqBlockInfoList =
					allSeqInfo.allBlockInfo.elementAt(firstStartPos);
				for (NodeLinkedList.Node<RepeatSequenceBlockInfo> seqBlockInfoNode =
					 seqBlockInfoList.getHead();
					 !removeSeq && (seqBlockInfoNode != null);
					 seqBlockInfoNode = seqBlockInfoNode.getNext()) {
					// The sequence is redundant if the other sequence extends
					// at least to its end and has a matching instance for every
					// other instance of this sequence.
					RepeatSequenceBlockInfo seqBlockInfo = seqBlockInfoNode.value;
					RepeatSequenceInfo seqInfo = seqBlockInfo.getSequenceInfo();
					// A sequence is redundant if another sequence covers its first instance
					// through its end and has a matching instance at the same offset for every
					// other instance. Compressing the larger one already covers it.
					if ((seqBlockInfo.getSequenceInfo() != seqToCheckInfo) &&
						((firstStartPos + seqToCheckInfo.getLength()) <=
							 (seqBlockInfo.getStartPosition() + seqInfo.getLength())) &&
						isRepeatSequenceRedundantWith(allSeqInfo, seqToCheckInfo, seqInfo,
														  seqBlockInfo.getStartPosition() - firstStartPos))
						removeSeq = true;
				}
			}

			// Remove the repeat sequence.
			if (removeSeq) {
				for (Iterator<Integer> startPosIter = seqToCheckStartPositions.iterator();
					 startPosIter.hasNext();) {
					int startPos = startPosIter.next().intValue();

					// Remove block information for this sequence.
					NodeLinkedList.Node<RepeatSequenceBlockInfo> seqBlockInfoNode =
						findRepeatingSequence(allSeqInfo.allBlockInfo, startPos,
											  seqToCheckInfo.getLength());
					// Only the entry at the first block is unlinked, and the map entry is removed
					// through the iterator. Entries at the instance's later blocks are left in
					// place.
					allSeqInfo.allBlockInfo.elementAt(startPos).unlink(seqBlockInfoNode);
				}
				seqIter.remove();
			}
		}
	}

	/**
	 * Given two repeat sequences and the offset between their start
	 * positions, returns true if seqInfo2 has an instance at the offset
	 * position for every instance of seqInfo1 after the first.
	 *
	 * @param allSeqInfo Structure containing all block information.
	 * @param seqInfo1 The sequence information of the first sequence.
	 * @param seqInfo2 The sequence information of the second sequence.
	 * @param startPosOffset Offset between two sequences.
	 * @return  true if every instance of seqInfo1 after the first has a
	 * 			matching instance of seqInfo2, false otherwise.
	 */
	protected boolean isRepeatSequenceRedundantWith(RepeatingSequencesInfo allSeqInfo,
			RepeatSequenceInfo seqInfo1, RepeatSequenceInfo seqInfo2,
			int startPosOffset) {
		Vector<Integer> startPositions1 = seqInfo1.getStartPositions();
		Iterator<Integer> startPos1Iter = startPositions1.iterator();

		// Skip the first instance, then check the others.
		startPos1Iter.next();
		while (startPos1Iter.hasNext()) {
			int startPos1 = startPos1Iter.next().intValue();
			int startPos2 = startPos1 + startPosOffset;
			if (!seqInfo2.hasStartPosition(startPos2))
				return false;
		}
		return true;
	}

	/**
	 * Generate new blocks for compression.
	 *
	 * @param allSeqInfo	Structure containing all block information.
	 */
	protected void doRepeatingSequencesCompression(RepeatingSequencesInfo allSeqInfo) {
		Vector<SequenceBlock> seqBlocks = new Vector<SequenceBlock>(allSeqInfo.seqMap.keySet());
		// Sorting by ascending length means shorter sequences are composed first, so
		// composeSequenceBlock can reuse their block groups when it builds a longer sequence that
		// contains them.
		Collections.sort(seqBlocks, new Comparator<SequenceBlock>() {
			public int compare(SequenceBlock seqBlock1, SequenceBlock seqBlock2) {
				// Subtraction is used as the comparison result. Lengths are small non-negative
				// counts, so the difference cannot overflow.
				return seqBlock1.getLength() - seqBlock2.getLength();
			}
		});

		// Go through every sequence block and do a replacement inline within
		// the list of blocks instead of creating a new list.  Use a temporary
		// array to copy blocks.
		BlockGroup[] newBlockGroups = new BlockGroup[allSeqInfo.traceSeq.size()];
		int[] newBlockGroupsLength = new int[allSeqInfo.traceSeq.size()];
		for (Iterator<SequenceBlock> seqBlockIter = seqBlocks.iterator(); seqBlockIter.hasNext();) {
			// Get sequence information.
			SequenceBlock seqBlockKey = seqBlockIter.next();
			RepeatSequenceInfo seqInfo = allSeqInfo.seqMap.get(seqBlockKey);

			// Get a block representing a compressed version of this sequence as previously
			// detected.  Note that compressing the sequence can further result in added
			// compression.
			BlockGroup blockGroup = composeSequenceBlock(allSeqInfo, newBlockGroups,
															 newBlockGroupsLength,
															 seqInfo.getStartPositions().elementAt(0).intValue(),
															 seqBlockKey.getLength());
			if (blockGroup != null) {
				// Record the block group at each sequence start.  The
				// references are added when the trace is updated below.
				blockGroup.decrRefCount();
				for (Iterator<Integer> startPosIter = seqInfo.getStartPositions().iterator();
					 startPosIter.hasNext();) {
					int startPos = startPosIter.next().intValue();
					// Slots are indexed relative to firstIndex because the arrays cover only the
					// compressed range. A sequence starting at trace position 12 with firstIndex
					// 10 lands in slot 2.
					newBlockGroups[startPos - allSeqInfo.firstIndex] = blockGroup;
					newBlockGroupsLength[startPos - allSeqInfo.firstIndex] = seqBlockKey.getLength();
				}
			}
		}

		// Go through the blocks and use them to update the global trace.
		NodeLinkedList.Node<Block> curTraceSeqNode = allSeqInfo.traceSeq.getHead();
		int index = 0;
		while (index < newBlockGroups.length)
			if (newBlockGroups[index] == null) {
				curTraceSeqNode = curTraceSeqNode.getNext();
				index++;
			} else {
				// Replace the blocks with the block group.
				newBlockGroups[index].incrRefCount();
				allSeqInfo.traceSeq.addBefore(curTraceSeqNode, newBlockGroups[index]);
				int seqLength = newBlockGroupsLength[index];
				// Unlinks seqLength nodes starting at curTraceSeqNode and continues from the node
				// after them, so index advances by the same count to stay aligned with the array
				// slots.
				curTraceSeqNode = allSeqInfo.traceSeq.unlink(curTraceSeqNode, seqLength);
				index += seqLength;
			}
	}

	/**
	 * Builds a block group representing the blocks of the trace list from
	 * startIndex with the given length, using block groups already composed
	 * for shorter sequences.  If more than one block remains after
	 * compression, a new SequenceBlock is returned; otherwise the single
	 * remaining block group is returned.
	 *
	 * @param allSeqInfo Structure containing all sequence information.
	 * @param newBlockGroups The array that contains all the block groups
	 * 						 generated from groups containing repeating
	 * 						 sequences.
	 * @param newSeqBlocksLength The array that contains the length of the
	 * 						sequence represented by every block.
	 * @param startIndex Position in the trace.
	 * @param length Length of the sequence to compose.
	 * @return A block group representing the snapshot.
	 */
	protected BlockGroup composeSequenceBlock(RepeatingSequencesInfo allSeqInfo,
												  BlockGroup[] newBlockGroups,
												  int[] newSeqBlocksLength,
												  int startIndex,
												  int length) {
		NodeLinkedList<Block> blocks = new NodeLinkedList<Block>();
		NodeLinkedList.Node<Block> curBlock = allSeqInfo.traceSeq.getNodeAt(startIndex);
		Block prevBlock = null;
		int endIndex = startIndex + length;
		int index = startIndex;
		while (index < endIndex) {
			Block blockToAdd;
			int arrayIndex = index - allSeqInfo.firstIndex;
			// A non-null slot means a shorter sequence was already composed at this position. Its
			// group stands in for seqLength raw blocks, and those blocks are skipped.
			if (newBlockGroups[arrayIndex] != null) {
				// Use the composed block.
				blockToAdd = newBlockGroups[arrayIndex];
				int seqLength = newSeqBlocksLength[arrayIndex];

				// Skip all the blocks comprising this sequence.
				for (int i=0; i < seqLength; i++)
					curBlock = curBlock.getNext();
				index += seqLength;
			} else {
				blockToAdd = curBlock.value;
				index++;
				curBlock = curBlock.getNext();
			}
			blocks.addToTail(blockToAdd);
			prevBlock = blockToAdd;
		}

		// Compress repeating blocks in the new block list.
		compressRepeatingBlocks(blocks);

		// Generate a block group to represent all blocks.
		if (blocks.size() != 1) {
			// Copy all blocks to an array and represent this as a group.
			Block[] blocksArray = new Block[blocks.size()];
			NodeLinkedList.Node<Block> curNode = blocks.getHead();
			for (int i=0; i < blocksArray.length; i++) {
				blocksArray[i] = curNode.value;
				curNode = curNode.getNext();
			}
			// getBlockGroup deduplicates equal SequenceBlocks against the blockGroups map.
			// Identical sequences therefore share one object and one ID.
			return getBlockGroup(new SequenceBlock(blocksArray));
		}

		// There is one block only.  Use the block group that
		// represents this block.
		return getBlockGroup((BlockGroup) blocks.getHead().value);
	}

	// -----------------------------------------------------------------

	/**
	 * Adds a block group to the block groups map:
	 *  - If the block group is not present in the map, it is added
	 *    to the map and an ID is associated to it.
	 *  - If an equal block group was previously added to the map,
	 *    a reference to the existing block group is returned.
	 * The reference count of the returned block group is incremented.
	 * 
	 * @param blockGroup New block group to add to the map.
	 * @return The block group that was added to the map.
	 */
	protected BlockGroup getBlockGroup(BlockGroup blockGroup) {
		// The map is keyed by the group itself, so lookup depends on BlockGroup equality and
		// hashing by content. This is how an equal, already existing group is found.
		BlockGroup existingBlockGroup = blockGroups.get(blockGroup);
		if (existingBlockGroup != null)
			blockGroup = existingBlockGroup;
		else {
			// Add the new block group to the map of block groups...
			blockGroups.put(blockGroup, blockGroup);
			// ... and assign an id to it.
			if (blockGroup.getId() < 0)
				blockGroup.setId(nextBlockId++);
		}
		blockGroup.incrRefCount();
		return blockGroup;
	}

	/**
	 * Compresses all instances of k>1 repeating blocks starting from the head
	 * of the list.  In addition, this method merges repeat blocks with
	 * adjacent instances of the same block.
	 *
	 * @param list     List of instruction blocks.
	 * @return true if at least one repeating pattern was detected and compressed.
	 */
	protected boolean compressRepeatingBlocks(NodeLinkedList<Block> list) {
		boolean changed = false;
		NodeLinkedList.Node<Block> curNode = list.getHead();
		Block prevBlock = null;
		while (curNode != null)
			if (curNode.value instanceof RepeatBlock) {
			// Get the block to repeat and the number of times it is repeated.
			Block blockToRepeat = ((RepeatBlock) curNode.value).getBlock();
			int repeatCount = ((RepeatBlock) curNode.value).getRepeatCount();

			// Find the start of the repeat node pattern.
			NodeLinkedList.Node<Block> firstNode = curNode.getPrev();
			// Plain copies of the repeated block next to a RepeatBlock are merged into it, and
			// each one adds 1 to the count.
			while ((firstNode != null) && (firstNode.value == blockToRepeat)) {
				firstNode = firstNode.getPrev();
				repeatCount++;
			}
			firstNode = (firstNode != null) ? firstNode.getNext() :list.getHead();

			// Find the end of the repeat node pattern.
			NodeLinkedList.Node<Block> lastNode = curNode.getNext();
			while (lastNode != null) {
				if (lastNode.value == blockToRepeat)
					repeatCount++;
				else if ((lastNode.value instanceof RepeatBlock) &&
							 (((RepeatBlock) lastNode.value).getBlock() == blockToRepeat))
					repeatCount += ((RepeatBlock) lastNode.value).getRepeatCount();
				else
					break;
				lastNode = lastNode.getNext();
			}
			lastNode = (lastNode != null) ? lastNode.getPrev() :list.getTail();
			curNode = lastNode.getNext();

			// If more than one repeat nodes are present, then:
			//	1. Remove all the repeated blocks.
			//	2. Insert the new block.
			if (firstNode != lastNode) {
				RepeatBlock repeatBlock = new RepeatBlock(blockToRepeat, repeatCount);
				// Remove all blocks that can be compressed.
				list.unlink(firstNode, lastNode);
				// Add the new repeat block.
				list.addBefore(curNode, repeatBlock);
			}
			// The block before curNode is now a repeat block.
			prevBlock = null;
		} else if (curNode.value == prevBlock) {
			changed = true;
			NodeLinkedList.Node<Block> repeatStartNode = curNode.getPrev();
			// The count starts at 2 because curNode and the node before it are equal. Every
			// further equal node adds 1.
			int repeatCount = 2;
			for (curNode = curNode.getNext(); (curNode != null) && (curNode.value == prevBlock);
				curNode = curNode.getNext())
				repeatCount++;
			RepeatBlock repeatBlock = new RepeatBlock(prevBlock, repeatCount);
			// getBlockGroup gives repeats of the same block with the same count one shared object
			// and ID. Repeats merged in the RepeatBlock branch above are not passed through it.
			repeatBlock = (RepeatBlock) getBlockGroup(repeatBlock);
			list.addBefore(repeatStartNode, repeatBlock);
			list.unlink(repeatStartNode, (curNode != null) ? curNode.getPrev() : list.getTail());
		} else {
			prevBlock = curNode.value;
			curNode = curNode.getNext();
		}
		return changed;
	}

	// -----------------------------------------------------------------

}
