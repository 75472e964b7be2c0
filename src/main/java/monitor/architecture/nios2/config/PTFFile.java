/*
 * Parses a PTF text file into a tree of NodeInfo values and answers path queries on it. read
 * passes the file through readStatement and then parseStatement. readStatement splits the text
 * into statements ending in ';', '{' or '}' outside quotes and drops '#' comments. parseStatement
 * adds a property to the current node, opens a child and descends, or climbs back to the parent.
 * Each NodeInfo keeps its properties and a map of child tree nodes keyed by full name, which
 * getNodeAt and getPropertyAt follow along backslash-delimited paths. The tree is built once, in
 * the constructor.
 */
package monitor.architecture.nios2.config;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.misc.Tree;

public class PTFFile {
	/**
	 * Value held by each tree node: a lowercased type, an optional name, and two maps that stay
	 * null until the first add, in which case the getters return empty collections or null.
	 */
	public static class NodeInfo {
		private final String type;
		private final String name;
		private Map<String,String> propertyMap;
		private Map<String,Tree.Node<NodeInfo>> childFullNameMap;

		NodeInfo( final String type, final String name ) {
			this.type = type;
			this.name = name;
		}

		public String getType() {
			return type;
		}

		public String getName() {
			return (name != null) ? name : "";
		}

		/**
		 * Type, a space, then the name; an unnamed node gives, for example, "system " with a
		 * trailing space, and the root gives a single space.
		 */
		public String getFullName() {
			final StringBuilder str = new StringBuilder( type );
			str.append( ' ' );
			if (name != null) {
				str.append( name );
			}
			return str.toString();
		}

		public String getPropertyValue( final String name ) {
			return (propertyMap != null) ? propertyMap.get( name ) : null;
		}

		public Map<String,String> getPropertyMap() {
			if (propertyMap != null) {
				return propertyMap;
			}
			else {
				return Collections.emptyMap();
			}
		}

		/**
		 * The key must match getFullName exactly, including the lowercased type and the trailing
		 * space of an unnamed node.
		 */
		public Tree.Node<NodeInfo> getChildNode( final String childFullName ) {
			return (childFullNameMap != null) ? childFullNameMap.get( childFullName ) : null;
		}

		public Collection<Tree.Node<NodeInfo>> getChildNodes() {
			if (childFullNameMap != null) {
				return childFullNameMap.values();
			}
			else {
				return Collections.emptySet();
			}
		}

		public List<Tree.Node<NodeInfo>> getChildNodesOfType( String type ) {
			// Types are stored lowercased by parseStatement, so lowercasing the query makes the
			// match case-insensitive: "SYSTEM" finds a node declared as "System".
			type = type.toLowerCase();
			// The Vector is created only on the first match; with no match the immutable empty
			// list is returned instead.
			Vector<Tree.Node<NodeInfo>> childNodes = null;
			if (childFullNameMap != null) {
				// Children are visited in HashMap order, not in the order they appear in the file.
				final Iterator<Tree.Node<NodeInfo>> childNodeIter = childFullNameMap.values().iterator();
				while (childNodeIter.hasNext()) {
					final Tree.Node<NodeInfo> childNode = childNodeIter.next();
					if (childNode.value.getType().equals( type )) {
						if (childNodes == null) {
							childNodes = new Vector<Tree.Node<NodeInfo>>();
						}
						childNodes.add( childNode );
					}
				}
			}
			if (childNodes != null) {
				return childNodes;
			}
			else {
				return Collections.emptyList();
			}
		}

		/**
		 * Returns all nodes reached by following the given path from this node.
		 * Branching before the last path element results in an exception
		 * (usually paths are intended to be unique).
		 * 
		 * @param path The backslash-delimited node path, each element being a node
		 *     type optionally followed by a node name.
		 * @return Tree nodes matching the last path element; may be empty.
		 */
		public List<Tree.Node<NodeInfo>> getNodeAt( final String path ) throws IllegalArgumentException {
			final StringTokenizer pathElements = new StringTokenizer( path, "\\" );
			NodeInfo curNodeInfo = this;

			if (!pathElements.hasMoreElements()) {
				throw new IllegalArgumentException( "Node path not specified." );
			}

			// For example, "SYSTEM top\MODULE cpu" takes this node's system children named top,
			// then their module children named cpu.
			while (true) {
				String pathElement = pathElements.nextToken();
				// An element of one word filters by type only; a word, whitespace and a name made
				// of word characters or slashes also filters by exact name.
				Matcher m = NODE_TYPE_STRING.matcher( pathElement );
				List<Tree.Node<NodeInfo>> nodes;
				if (m.matches()) {
					nodes = curNodeInfo.getChildNodesOfType( m.group( 1 ) );
				}
				else {
					m = NODE_TYPE_NAME_STRING.matcher( pathElement );
					if (m.matches()) {
						nodes = curNodeInfo.getChildNodesOfType( m.group( 1 ) );
						final String nodeName = m.group( 2 );

						// Remove any non-matching node names
						final Iterator<Tree.Node<NodeInfo>> nodeIter = nodes.iterator();
						while (nodeIter.hasNext()) {
							final NodeInfo nodeInfo = nodeIter.next().value;
							if (!nodeInfo.getName().equals( nodeName )) {
								nodeIter.remove();
							}
						}
					}
					else {
						throw new IllegalArgumentException(
							"Node path is malformed; '" + pathElement + "' is not a valid path element." );
					}
				}

				// Only the last element may match several nodes or none; every earlier element
				// must match exactly one node to continue.
				if (!pathElements.hasMoreElements()) { // Path ends
					return nodes;
				}
				else { // Path continues
					if (nodes.size() > 1) {
						throw new IllegalArgumentException(
							"Node path branches into multiple nodes before end of path." );
					}
					else if (nodes.size() == 0) {
						throw new IllegalArgumentException(
							"Node path does not exist." );
					}

					// Prepare for next iteration
					curNodeInfo = nodes.get( 0 ).value;
				}
			}
		}

		public String getPropertyAt( final String path ) throws IllegalArgumentException {
			// The text after the last backslash is the property name, and the text before it is a
			// node path that must resolve to exactly one node. Without a backslash, the property
			// is read from this node. "SYSTEM top\clock" reads property clock of node "system
			// top", and null comes back if it is absent.
			final int lastPartStartIndex = path.lastIndexOf( '\\' );
			NodeInfo nodeInfo = this;
			if (lastPartStartIndex != -1) {
				final List<Tree.Node<NodeInfo>> nodes = getNodeAt( path.substring( 0, lastPartStartIndex ));
				if (nodes.size() == 1) {
					nodeInfo = nodes.get( 0 ).value;
				}
				else {
					throw new IllegalArgumentException( "Unique property path does not exist." );
				}
			}
			return nodeInfo.getPropertyValue( path.substring( lastPartStartIndex + 1 ));
		}

		void addProperty( final String name, final String value ) {
			if (propertyMap == null) {
				propertyMap = new HashMap<String,String>();
			}
			propertyMap.put( name, value );
		}

		void addChildNode( final Tree.Node<NodeInfo> childNode ) {
			if (childFullNameMap == null) {
				childFullNameMap = new HashMap<String,Tree.Node<NodeInfo>>();
			}
			// A later child with the same full name replaces the earlier one in this map, so path
			// lookups see only the last.
			childFullNameMap.put( childNode.value.getFullName(), childNode );
		}
	}

	public static class ParseException
		extends Exception
	{
		public ParseException() {
		}

		public ParseException( final String msg ) {
			super( msg );
		}
	}

	private Tree<NodeInfo> ptfTree;
	private String fileName;

	public PTFFile( final String fileName )
		throws IOException, ParseException
	{
		read( fileName );
	}

	public Tree<NodeInfo> getTree() {
		return ptfTree;
	}

	public Tree.Node<NodeInfo> getSystemNode() {
		// Throws IndexOutOfBoundsException when there is no top-level system node, since the
		// lookup then returns an empty list.
		return ptfTree.getRootNode().value.getChildNodesOfType( "SYSTEM" ).get( 0 );
	}

	/**
	 * Returns nodes where the path is valid.  The path is relative to the
	 * root node of the tree.
	 * 
	 * @param path The backslash-delimited node path.
	 * @return All nodes matching the last path element.
	 */
	public List<Tree.Node<NodeInfo>> getNodeAt( final String path ) {
		return ptfTree.getRootNode().value.getNodeAt( path );
	}

	public String getPropertyAt( final String path ) {
		return ptfTree.getRootNode().value.getPropertyAt( path );
	}

	public String getFileName() {
		return fileName;
	}

	private void read( final String fileName )
		throws IOException, ParseException
	{
		this.fileName = fileName;
		// The root has an empty type and no name; top-level declarations become its children.
		ptfTree = new Tree<NodeInfo>( new NodeInfo( "", null ));

		final BufferedReader in = new BufferedReader( new FileReader( fileName ));
		Tree.Node<NodeInfo> curNode = ptfTree.getRootNode();
		String statement;
		while ((statement = readStatement( in )) != null) {
			// parseStatement returns the node that the following statements attach to, so the
			// current nesting level is carried through this loop.
			curNode = parseStatement( statement, curNode );
		}
		in.close();
	}

	/**
	 * @param  in The reader from which to read the statement.
	 * @return Returns the statement read, which is delimited with a semi-colon (;),
	 * opening brace ({), or closing brace (}).  Null is returned when the reader
	 * is empty (or only whitespace).
	 */
	private String readStatement( final Reader in )
	throws IOException, ParseException
	{
		final StringBuffer statement = new StringBuffer();
		boolean terminate = false;
		boolean inQuotedString = false;
		int ch;
		// Characters are collected until a ';', '{' or '}' found outside double quotes; inside
		// quotes these characters are kept as data, and every quote toggles the quoted state.
		while (!terminate && (ch = in.read()) != -1) {
			// The comment text is dropped, but the newline that ends it is still appended below;
			// end of input inside a comment stops reading.
			if (!inQuotedString && ch == '#') { // comment
				while (((ch = in.read()) != -1) && (ch != '\n'));
				if (ch == -1) {
					break;
				}
			}

			statement.append( (char) ch );
			if (!inQuotedString && (ch == ';' || ch == '{' || ch == '}')) {
				terminate = true;
			}
			else if (ch == '"') { // Note: Not handling escape characters
				inQuotedString = !inQuotedString;
			}
		}

		// At end of input, leftover whitespace counts as a clean end and gives null; any other
		// leftover text is an unterminated statement.
		if (terminate) {
			return statement.toString();
		}
		else if (WHITESPACE_PATTERN.matcher( statement ).matches()) {
			return null;
		}
		else {
			throw new ParseException( "End of PTF stream reached before statement termination character." );
		}
	}

	private Tree.Node<NodeInfo> parseStatement( final String statement, Tree.Node<NodeInfo> curNode )
	throws ParseException
	{
		Matcher m;
		// Statements returned by readStatement always end in their termination character, which
		// selects the kind of statement to parse.
		final char terminationChar = statement.charAt( statement.length() - 1 );
		switch (terminationChar) {
		case ';':
			m = PROPERTY_STATEMENT.matcher( statement );
			if (m.matches()) {
				final String name = m.group( 1 );
				// The greedy group runs to the last quote before the ';', so the value keeps any
				// inner quotes; `  Foo = "1";` gives name Foo and value 1.
				final String value = m.group( 2 );
				// A repeated property name replaces the earlier value.
				curNode.value.addProperty( name, value );
				return curNode;
			}
			else {
				throw new ParseException( "Invalid property statement. (" + statement + ")" );
			}
		case '{':
			m = NODE_DECLARATION_STATEMENT.matcher( statement );
			if (m.matches()) {
				final String type = m.group( 1 ).toLowerCase(); // Types are case-insensitive
				// groupCount is fixed at 2 by the pattern, so this takes group 2, which is null
				// when the declaration has only a type.
				final String name = (m.groupCount() == 2) ? m.group( 2 ) : null;
				// The child goes both into the tree and into the parent's full-name map, and it
				// becomes current so that following statements nest under it.
				final Tree.Node<NodeInfo> childNode = curNode.addChild( new NodeInfo( type, name ));
				curNode.value.addChildNode( childNode );
				curNode = childNode;
				return curNode;
			}
			else {
				throw new ParseException( "Invalid node declaration statement. (" + statement + ")" );
			}
		case '}':
			m = NODE_END_STATEMENT.matcher( statement );
			if (m.matches()) {
				// A closing brace with no parent to return to is rejected rather than leaving
				// curNode null.
				curNode = curNode.getParent();
				if (curNode != null) {
					return curNode;
				}
				else {
					throw new ParseException( "Unexecpted node end statement. (" + statement + ")" );
				}
			}
			else {
				throw new ParseException( "Invalid node end statement. (" + statement + ")" );
			}
		default:
			throw new ParseException( "Invalid PTF statement termination character." );
		}
	}

	// Note: The property REGEX is not exactly strict since a property value may
	// be quoted, but still invalid due to it not being the last quoted string
	// within the last closing quote, however strictness here is not as important.
	private static final Pattern WHITESPACE_PATTERN =
		Pattern.compile( "\\s*" );
	private static final Pattern PROPERTY_STATEMENT =
		Pattern.compile( "\\s*(\\w+)\\s*=\\s*\"((?s:.*))\"\\s*;\\s*" );
	/**
	 * "MODULE cpu/0 {" gives type MODULE and name cpu/0; whitespace, including newlines, may come
	 * before the brace.
	 */
	private static final Pattern NODE_DECLARATION_STATEMENT =
		Pattern.compile( "\\s*(\\w+)(?:|(?:\\s+([\\w/]+)))\\s*\\{" );
	private static final Pattern NODE_END_STATEMENT =
		Pattern.compile( "\\s*\\}\\s*" );
	private static final Pattern NODE_TYPE_STRING =
		Pattern.compile( "(\\w+)" );
	/**
	 * Path elements use the same type and name syntax as declarations, so a name written in the
	 * file can be used directly in a path.
	 */
	private static final Pattern NODE_TYPE_NAME_STRING =
		Pattern.compile( "(\\w+)\\s+([\\w/]+)");
}
