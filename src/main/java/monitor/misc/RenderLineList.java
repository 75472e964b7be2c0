package monitor.misc;

/**
 * A simple linked list of line renderers.
 */
public class RenderLineList<LineRenderer> {
	
	/** Represents a single linked list node. */
	public static class Node<LineRenderer> {
		
		private Node<LineRenderer> next;
		private Node<LineRenderer> prev;
		private LineRenderer lineRenderer;
		
		public Node(LineRenderer lineRenderer) {
			this.lineRenderer = lineRenderer;
		}
		
		public Node<LineRenderer> getNext() {
			return next;
		}
		
		public Node<LineRenderer> getPrev() {
			return prev;
		}
		
		public LineRenderer getLineRenderer() {
			return lineRenderer;
		}
	}
	
	private Node<LineRenderer> head;
	private Node<LineRenderer> tail;
	
	/** Adds a node to the head of the list. */
	public void addToHead(Node<LineRenderer> node) {
		addAfter(null, node);
	}
	
	/** Adds a node to the tail of the list. */
	public void addToTail(Node<LineRenderer> node) {
		addBefore(null, node);
	}
	
	/** Adds a node directly after nodePrev provided. */
	public void addAfter(Node<LineRenderer> nodePrev, Node<LineRenderer> nodeToAdd) {
		nodeToAdd.prev = nodePrev;
		// A null nodePrev means prepend, so the new node goes in front of the current head.
		nodeToAdd.next = (nodePrev != null) ? nodePrev.next : head;
		if(nodeToAdd.prev != null)
			nodeToAdd.prev.next = nodeToAdd;
		else
			head = nodeToAdd;
		
		if(nodeToAdd.next != null)
			nodeToAdd.next.prev = nodeToAdd;
		else
			tail = nodeToAdd;
	}
	
	/** Adds a node directly before nodeAfter provided. */
	public void addBefore(Node<LineRenderer> nodeAfter, Node<LineRenderer> nodeToAdd) {
		nodeToAdd.next = nodeAfter;
		// A null nodeAfter means append after the current tail.
		nodeToAdd.prev = (nodeAfter != null) ? nodeAfter.prev : tail;
		if(nodeToAdd.prev != null)
			nodeToAdd.prev.next = nodeToAdd;
		else
			head = nodeToAdd;
		
		if(nodeToAdd.next != null)
			nodeToAdd.next.prev = nodeToAdd;
		else
			tail = nodeToAdd;
	}
	
	/** Removes the provided node from the list. */
	public void remove(Node<LineRenderer> node) {
		// The removed node keeps its own next and prev links.
		if(node.prev != null)
			node.prev.next = node.next;
		else
			head = node.next;
		
		if(node.next != null)
			node.next.prev = node.prev;
		else
			tail = node.prev;
	}
	
	/** Removes node at the head. */
	public void removeAtHead() {
		// On an empty list head is null and this throws.
		remove(head);
	}
	
	/** Removes node at the tail. */
	public void removeAtTail() {
		remove(tail);
	}
	
	/** Removes all the nodes before startPoint, making startPoint the new head. */
	public void removeHeadNodes(Node<LineRenderer> startPoint) {
		// The dropped nodes are not unlinked from each other; startPoint must be in this list and
		// non-null.
		head = startPoint;
		head.prev = null;
	}
	
	/** Removes all the nodes after startPoint, making startPoint the new tail. */
	public void removeTailNodes(Node<LineRenderer> startPoint) {
		// Nodes past startPoint stay linked among themselves but are cut off from this list.
		tail = startPoint;
		tail.next = null;
	}
	
	/** Accesses the list head. */
	public Node<LineRenderer> getHead() {
		return head;
	}
	
	/** Accesses the list tail. */
	public Node<LineRenderer> getTail() {
		return tail;
	}
	
	/** Counts the nodes from the given node back to the head (inclusive). */
	public int countFromHead(Node<LineRenderer> node) {
		// Walks prev links, so the count is the node's position from the head, starting at 1; null
		// gives 0.
		int count = 0;
		while(node != null) {
			count++;
			node = node.prev;
		}
		
		return count;
	}
	
	/** Counts the nodes from the given node on to the tail (inclusive). */
	public int countFromTail(Node<LineRenderer> node) {
		int count = 0;
		while(node != null) {
			count++;
			node = node.next;
		}
		
		return count;
	}
	
	/** Sets the head and the tail of the list to {@code null}. */
	public void clear() {
		head = null;
		tail = null;
	}
}
