package monitor.misc;

/**
 * A simple multi-branch generic {@link Tree} implementation.
 */
public class Tree<E> {
	
	/**
	 * Allows traversal algorithms to perform one 
	 * operation per node in the tree.
	 */
	public static interface Visitor<E> {
		public void visit(Node<E> node);
	}
	
	/** A simple tree node for a {@link Tree}. */
	public static class Node<E> {
		
		/** The value held in this node. */
		public E value;
		
		/** The parent node. */
		private Node<E> parent;
		
		/** The linked list child nodes. */
		private NodeLinkedList<Node<E>> childList;
		
		/** Creates a new generic node with no children. */
		Node(E value, Node<E> parent) {
			this.value = value;
			this.parent = parent;
			childList = null;
		}
		
		/** Returns the parent node of this node. */
		public Node<E> getParent() {
			return parent;
		}
		
		/** Returns the linked list child nodes. */
		public NodeLinkedList<Node<E>> getChildList() {
			return childList;
		}
		
		/** 
		 * Addes a child node to this node.
		 * @return	The newly created child node.
		 */
		public Node<E> addChild(E value) {
			Node<E> childNode = new Node<E>(value, this);
			// The child list is created lazily, so a leaf may have a null list; getChildList can
			// return null.
			if(childList == null)
				childList = new NodeLinkedList<Node<E>>();
			childList.addToTail(childNode);
			return childNode;
		}
		
		/** Returns whether this node is a leaf (no children). */
		public boolean isLeaf() {
			return childList == null || childList.size() == 0;
		}
		
		/** Converts all the children of this node and their sub-nodes into a string. */
		@Override
		public String toString() {
			return toString("");
		}
		
		/** Converts all the children of this node and their sub-nodes into a string. */
		private String toString(String prefix) {
			StringBuilder str = new StringBuilder();
			str.append(prefix);
			// Throws if a node's value is null.
			str.append(value.toString());
			if(childList != null) {
				// Each level indents by four more spaces than its parent.
				prefix += "    ";
				NodeLinkedList.Node<Node<E>> curNode = childList.getHead();
				while(curNode != null) {
					str.append('\n');
					str.append(curNode.value.toString(prefix));
					curNode = curNode.getNext();
				}
			}
			
			return str.toString();
		}
		
		/**
		 * Traverses the node and all its subchildren, visiting each one 
		 * using a depth first approach.
		 */
		public void depthTraversal(Visitor<E> visitor) {
			// Pre-order: a node is visited before any of its children, recursing once per level.
			visitor.visit(this);
			if(childList != null)
				for(NodeLinkedList.Node<Node<E>> curChildNode = childList.getHead(); curChildNode != null; curChildNode = curChildNode.next)
					curChildNode.value.depthTraversal(visitor);
		}
		
		/**
		 * Traverses the node and all its subchildren, visiting each one 
		 * using a breadth first approach.
		 */
		public void breadthTraversal(Visitor<E> visitor) {
			// The queue holds tree nodes in its own list nodes, so the child lists are never
			// relinked.
			NodeLinkedList<Node<E>> nodesToVisit = new NodeLinkedList<Node<E>>();
			nodesToVisit.addToTail(this);
			while(nodesToVisit.size() > 0) {
				Node<E> node = nodesToVisit.getHead().value;
				visitor.visit(node);
				NodeLinkedList<Node<E>> childList = node.getChildList();
				// Queue the children by value so the child list's own nodes stay linked.
				if(childList != null)
					for(NodeLinkedList.Node<Node<E>> curChildNode = childList.getHead(); curChildNode != null; curChildNode = curChildNode.getNext())
						nodesToVisit.addToTail(curChildNode.value);
				// The head is removed only after its children are queued, so the queue never
				// empties early.
				nodesToVisit.removeHead();
			}
		}
	}
	
	/** The root node and base of the tree. */
	private Node<E> rootNode;
	
	/** Creates a tree with the given value for its root node. */
	public Tree(E rootNodeValue) {
		rootNode = new Node<E>(rootNodeValue, null);
	}
	
	/** Returns the root node of this tree. */
	public Node<E> getRootNode() {
		return rootNode;
	}
	
	/** Converts all the nodes in the tree into a string. */
	@Override
	public String toString() {
		return rootNode.toString();
	}
}
