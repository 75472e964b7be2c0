package monitor.misc;

/**
 * A standard linked list that still allows linking and unlinking
 * of most of its states.
 */
public class NodeLinkedList<E> {
	
	/** Represents a single linked list node in a {@link NodeLinkedList}. */
	public static class Node<E> {
		
		/** The reference to the value of the node. */
		public E value;
		
		/** The reference to the next node in the linked list. */
		Node<E> next;
		
		/** The reference to the previous node in the linked list. */
		Node<E> prev;
		
		/** Creates a new node with the specified value. */
		public Node(E value) {
			this.value = value;
		}
		
		/** 
		 * Provides read only access to the next node in this node's list.
		 * @return	The next node in the list.  If this node is a tail, {@code null}
		 * 			is returned.
		 */
		public Node<E> getNext() {
			return next;
		}
		
		/**
		 * Provide read only access to the previous node in this node's list.
		 * @return	The previous node in the list.  If this node is the head, 
		 * 			{@code null} is returned. 
		 */
		public Node<E> getPrev() {
			return prev;
		}
	}
	
	/** The reference to the front of the linked list. */
	private Node<E> head;
	
	/** The reference to the end of the linked list. */
	private Node<E> tail;
	
	/** The size of the linked list. */
	private int size;
	
	/**
	 * The offset of all GET commands of this list.  Large values will just result
	 * in exceptions.
	 */
	private int indexOffset;
	
	/** Creates an empty {@link NodeLinkedList}. */
	public NodeLinkedList() {
		clear();
	}
	
	/** 
	 * Creates a {@link NodeLinkedList} with a predefined set of nodes.
	 * @param nodeFirst	The first node of the inserted list.
	 * @param nodeLast	The last node of the inserted list.
	 */
	public NodeLinkedList(Node<E> nodeFirst, Node<E> nodeLast) {
		// Both nodes must be non-null; the chain from nodeFirst is walked by next links, which are
		// assumed to reach nodeLast.
		head = nodeFirst;
		tail = nodeLast;
		head.prev = null;
		tail.next = null;
		size = 0;
		Node<E> curNode = nodeFirst;
		while(curNode != null) {
			size++;
			curNode = curNode.getNext();
		}
	}
	
	/** Provides read only access to the first node in the list. */
	public Node<E> getHead() {
		return head;
	}
	
	/** Provides read only access to the last node in the list. */
	public Node<E> getTail() {
		return tail;
	}
	
	/** Returns the size of this list. */
	public int size() {
		return size;
	}
	
	/**
	 * Adds a node to the head of this list.
	 * @param node	The node to add.
	 */
	public void addToHead(Node<E> node) {
		addAfter(null, node);
	}
	
	/**
	 * Adds nodes to the head of this list, including everything from nodeA
	 * through nodeB.
	 * @param nodeA		The head node of linked chain to add.
	 * @param nodeB		The tail node of linked chain to add.
	 */
	public void addToHead(Node<E> nodeA, Node<E> nodeB) {
		addAfter(null, nodeA, nodeB);
	}
	
	/**
	 * Adds a linked list to the head of this list.
	 * @param list		The list to add.
	 */
	public void addToHead(NodeLinkedList<E> list) {
		addAfter(null, list);
	}
	
	/**
	 * Creates a new node with the specified value and
	 * adds it to the list.
	 * @param value		The value of the new node.
	 * @return			The node that was created and added.
	 */
	public Node<E> addToHead(E value) {
		Node<E> node = new Node<E>(value);
		addToHead(node);
		return node;
	}
	
	/**
	 * Adds a node to the tail of this list.
	 * @param node	The node to add.
	 */
	public void addToTail(Node<E> node) {
		addBefore(null, node);
	}
	
	/**
	 * Adds nodes to the tail of this list, including everything from nodeA 
	 * through and nodeB.
	 * @param nodeA		The head node of linked chain to add.
	 * @param nodeB		The tail node of linked chain to add.
	 */
	public void addToTail(Node<E> nodeA, Node<E> nodeB) {
		addBefore(null, nodeA, nodeB);
	}
	
	/**
	 * Adds a linked list to the tail of this list.
	 * @param list		The list to add.
	 */
	public void addToTail(NodeLinkedList<E> list) {
		addBefore(null, list);
	}
	
	/**
	 * Creates a new node with the specified value and
	 * adds it to the tail of the list.
	 * @param value		The value of the new node.
	 * @return			The node that was created and added.
	 */
	public Node<E> addToTail(E value) {
		Node<E> node = new Node<E>(value);
		addToTail(node);
		return node;
	}
	
	/**
	 * Adds a node before the specified node in the linked list.
	 * @param nodeAfter		The node to add before.  If this is
	 * 						set to {@code null}, then the node
	 * 						will be added to the tail of the list.
	 * @param node			The node to add.
	 */
	public void addBefore(Node<E> nodeAfter, Node<E> node) {
		addBefore(nodeAfter, node, node, 1);
	}
	
	/**
	 * Adds a chain of nodes before the specified node in the linked 
	 * list.  Nodes in the linked chain added will consist of nodeA, 
	 * nodeB, and all the nodes in between.
	 * @param nodeAfter		The node to add before.  If this is
	 * 						set to {@code null}, then the nodes
	 * 						will be added to the tail of the list.
	 * @param nodeA			The head node of linked chain to add.
	 * @param nodeB			The tail node of linked chain to add.
	 */
	public void addBefore(Node<E> nodeAfter, Node<E> nodeA, Node<E> nodeB) {
		int num = 1;
		Node<E> curNode = nodeA;
		// Counts nodes from nodeA through nodeB inclusive; nodeB must be reachable from nodeA by
		// next links or this walks into null.
		while(curNode != nodeB) {
			num++;
			curNode = curNode.getNext();
		}
		addBefore(nodeAfter, nodeA, nodeB, num);
	}
	
	/**
	 * Adds a linked list before the specified node in the linked 
	 * list.
	 * @param nodeAfter		The node to add before.  If this is
	 * 						set to {@code null}, then the list
	 * 						will be added to the tail of the list.
	 * @param list			The list to add.
	 */
	public void addBefore(Node<E> nodeAfter, NodeLinkedList<E> list) {
		if(list.getHead() == null)
			return;
		addBefore(nodeAfter, list.getHead(), list.getTail(), list.size());
	}
	
	/**
	 * Creates a new node with the specified value and
	 * adds it to the list before the specified node.
	 * @param nodeAfter		The node to add before.  If this is
	 * 						set to {@code null}, then the node
	 * 						will be added to the tail of the list.
	 * @param value			The value of the new node.
	 * @return			The node that was created and added.
	 */
	public Node<E> addBefore(Node<E> nodeAfter, E value) {
		Node<E> node = new Node<E>(value);
		addBefore(nodeAfter, node);
		return node;
	}
	
	/**
	 * Adds a chain of nodes before the specified node in the linked 
	 * list.  Nodes in the linked chain added will consist of nodeA, 
	 * nodeB, and all the nodes in between.
	 * @param nodeAfter		The node to add before.  If this is
	 * 						set to {@code null}, then the nodes
	 * 						will be added to the tail of the list.
	 * @param nodeA			The head node of linked chain to add.
	 * @param nodeB			The tail node of linked chain to add.
	 * @param num			Number of nodes in linked chain from
	 * 						nodeA to nodeB.
	 */
	private void addBefore(Node<E> nodeAfter, Node<E> nodeA, Node<E> nodeB, int num) {
		// The inserted chain's inner links are left as they are; only its two ends are rewired.
		nodeB.next = nodeAfter;
		// A null nodeAfter means append, so the chain follows the current tail.
		nodeA.prev = (nodeAfter != null) ? nodeAfter.prev : tail;
		if(nodeA.prev != null)
			nodeA.prev.next = nodeA;
		else
			head = nodeA;
		
		if(nodeB.next != null)
			nodeB.next.prev = nodeB;
		else
			tail = nodeB;
		
		// The count comes from the caller; a wrong num leaves size out of step with the links.
		size += num;
	}
	
	/**
	 * Adds a node after the specified node in the linked list.
	 * @param nodeBefore	The node to add after.  If this is
	 * 						set to {@code null}, then the node
	 * 						will be added to the head of
	 * 						the list.
	 * @param node			The node to add.
	 */
	public void addAfter(Node<E> nodeBefore, Node<E> node) {
		addAfter(nodeBefore, node, node, 1);
	}
	
	/**
	 * Adds a chain of nodes after the specified node in the linked 
	 * list.  Nodes in the linked chain added will consist of nodeA, 
	 * nodeB, and all the nodes in between.
	 * @param nodeBefore	The node to add after.  If this is
	 * 						set to {@code null}, then the nodes
	 * 						will be added to the head of
	 * 						the list.
	 * @param nodeA			The head node of linked chain to add.
	 * @param nodeB			The tail node of linked chain to add.
	 */
	public void addAfter(Node<E> nodeBefore, Node<E> nodeA, Node<E> nodeB) {
		int num = 1;
		Node<E> curNode = nodeA;
		while(curNode != nodeB) {
			num++;
			curNode = curNode.getNext();
		}
		addAfter(nodeBefore, nodeA, nodeB, num);
	}
	
	/**
	 * Adds a linked list after the specified node in the linked list.
	 * @param nodeBefore	The node to add after.  If this is
	 * 						set to {@code null}, then the list
	 * 						will be added to the head of
	 * 						the list.
	 * @param list			The list to add.
	 */
	public void addAfter(Node<E> nodeBefore, NodeLinkedList<E> list) {
		// The added list still holds its own head, tail and size, and now shares nodes with this
		// list.
		if(list.getHead() == null)
			return;
		addAfter(nodeBefore, list.getHead(), list.getTail(), list.size());
	}
	
	/**
	 * Creates a new node with the specified value and
	 * adds it to the list after the specified node.
	 * @param nodeBefore	The node to add after.  If this is
	 * 						set to {@code null}, then the node
	 * 						will be added to the head of
	 * 						the list.
	 * @param value			The value of the new node.
	 * @return				The node that was created and added.
	 */
	public Node<E> addAfter(Node<E> nodeBefore, E value) {
		Node<E> node = new Node<E>(value);
		addAfter(nodeBefore, node);
		return node;
	}
	
	/**
	 * Adds a chain of nodes after the specified node in the linked 
	 * list.  Nodes in the linked chain added will consist of nodeA, 
	 * nodeB, and all the nodes in between.
	 * @param nodeBefore	The node to add after.  If this is
	 * 						set to {@code null}, then the nodes
	 * 						will be added to the head of
	 * 						the list.
	 * @param nodeA			The head node of linked chain to add.
	 * @param nodeB			The tail node of linked chain to add.
	 * @param num			Number of nodes in linked chain from
	 * 						nodeA to nodeB.
	 */
	private void addAfter(Node<E> nodeBefore, Node<E> nodeA, Node<E> nodeB, int num) {
		nodeA.prev = nodeBefore;
		// A null nodeBefore means prepend, so the chain goes in front of the current head.
		nodeB.next = (nodeBefore != null) ? nodeBefore.next : head;
		if(nodeA.prev != null)
			nodeA.prev.next = nodeA;
		else
			head = nodeA;
		
		if(nodeB.next != null)
			nodeB.next.prev = nodeB;
		else
			tail = nodeB;
		
		size += num;
	}
	
	/**
	 * Unlinks a node from the linked list.
	 * @param node	The node to unlink.  Must exist in the list.
	 * @return		The next node after the unlinked one.
	 */
	public Node<E> unlink(Node<E> node) {
		return unlink(node, node, 1);
	}
	
	/**
	 * Unlinks a node and the next nodes from the linked list.
	 * @param nodeFirst	The first node to unlink.  Must exist in the list.
	 * @param num		The number of nodes to unlink.
	 * @return			The next node after the unlinked ones.
	 */
	public Node<E> unlink(Node<E> nodeFirst, int num) {
		// For num 3 the loop advances twice, so nodeLast is the third node; num below 1 still
		// unlinks nodeFirst alone while subtracting num from size.
		Node<E> nodeLast = nodeFirst;
		int i = num;
		while(--i > 0)
			nodeLast = nodeLast.getNext();
		
		return unlink(nodeFirst, nodeLast, num);
	}
	
	/**
	 * Unlinks all nodes from nodeA through nodeB.
	 * @param nodeFirst	The first node to unlink.  Must exist in the list.
	 * @param nodeLast	The last node to unlink.  Must exist in the list.
	 * @return			The next node after nodeB.
	 */
	public Node<E> unlink(Node<E> nodeFirst, Node<E> nodeLast) {
		int num = 1;
		Node<E> curNode = nodeFirst;
		while(curNode != nodeLast) {
			num++;
			curNode = curNode.getNext();
		}
		
		return unlink(nodeFirst, nodeLast, num);
	}
	
	/**
	 * Unlinks all nodes from nodeA through nodeB.
	 * @param nodeFirst	The first node to unlink.  Must exist in the list.
	 * @param nodeLast	The last node to unlink.  Must exist in the list.
	 * @param num		Number of nodes in linked chain from
	 * 					nodeA to nodeB.
	 * @return			The next node after nodeB.
	 */
	private Node<E> unlink(Node<E> nodeFirst, Node<E> nodeLast, int num) {
		// Neighbours are rejoined before the removed ends are cleared, since those ends are read
		// here.
		if(nodeFirst.prev != null)
			nodeFirst.prev.next = nodeLast.next;
		else
			head = nodeLast.next;
		
		if(nodeLast.next != null)
			nodeLast.next.prev = nodeFirst.prev;
		else
			tail = nodeFirst.prev;
		
		Node<E> nextNode = nodeLast.next;
		// Clearing the outer links leaves the unlinked chain self-contained so it can be re-added
		// elsewhere.
		nodeFirst.prev = null;
		nodeLast.next = null;
		
		size -= num;
		
		return nextNode;
	}
	
	/** Removes the node at the head of this list. */
	public void removeHead() {
		// On an empty list getHead is null and this throws.
		unlink(getHead());
	}
	
	/** Removes the node at the tail of this list. */
	public void removeTail() {
		unlink(getTail());
	}
	
	/** Removes all nodes from the list. */
	public void clear() {
		head = null;
		tail = null;
		size = 0;
	}
	
	/** Provides access to the node at the specified index. */
	public Node<E> getNodeAt(int index) {
		// The offset is added before the range check, so for offset 1 the valid indices are -1 to
		// size - 2.
		index += indexOffset;
		if(index < 0 || index >= size)
			throw new IllegalArgumentException("Node index out of range. (" + index + ")");
		Node<E> node;
		// Walks from whichever end is nearer, so at most about size / 2 steps.
		if(index < size / 2) {
			node = head;
			for(int i = 0; i < index; i++)
				node = node.getNext();
		}
		else {
			node = tail;
			for(int i = size - 1; i > index; i--)
				node = node.getPrev();
		}
		return node;
	}

	/** Sets the index offset of this linked list. */
	public void setIndexOffset(int indexOffset) {
		this.indexOffset = indexOffset;
	}
}
