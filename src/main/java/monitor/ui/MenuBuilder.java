package monitor.ui;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/** This class is used to make it easy to build a menu for a JFrame in the NetBeans menu building style.
 * It takes care of generating mnemonic keys and all detail work that would otherwise have to be done
 * manually..
 */
public class MenuBuilder {
	public MenuBuilder(JMenuBar menuBar) {
		this(new TopLevelMenuBar(menuBar));
	}
	
	public MenuBuilder(JMenu menu) {
		this(menu.getPopupMenu());
	}
	
	public MenuBuilder(JPopupMenu popupMenu) {
		this(new TopLevelPopupMenu(popupMenu));
	}
	
	/**
	 * Top-level mnemonics are kept here; each open submenu keeps its own set in MenuInfo.
	 */
	private MenuBuilder(TopLevelMenu topLevel) {
		this.topLevel = topLevel;
		menuInfoStack = new Stack<MenuInfo>();
		topUsedMnemonics = new HashSet<Integer>();
	}
	
	/** Gets the top level component for the menu.
	 * @return The top level component for the menu.
	 */
	public JComponent getTopLevelComponent() { return topLevel.getTopLevelComponent(); }
	
	/** Begins a new menu in the menu tree. A menu must end with a endMenu command.
	 * A menu is guarenteed to succeed in creating a mnemonic key for the menu, but it will
	 * fail if there are no additional available mnemonics for subsequent elements of the menu,
	 * or if the menu has no name.
	 * The default mnemonic for this menu is the first character of the name of the menu,
	 * converted to uppercase if it is lowercase.
	 * If the character is already in use as a root menu item, or if the menu has no name,
	 * the first character after the first character will be used. If all characters of
	 * the menu name have been taken as root menu items, then no mnemonic key will be
	 * available to select this menu.
	 * @param menuName The name of the menu.
	 * @return A menu item for the menu that was created.
	 */
	public JMenu beginMenu(String menuName) {
		// An empty name gives a preferred mnemonic of 0.
		return beginMenu(menuName, (menuName.length() > 0 ? charToKeyCode(menuName.charAt(0)) : 0));
	}
	
	/** Begins a new menu in the menu tree. A menu must end with a endMenu command.
	 * A menu is guarenteed to succeed in creating a mnemonic key for the menu, but it will
	 * fail if there are no additional available mnemonics for subsequent elements of the menu,
	 * or if the menu has no name.
	 * If the preferred mnemonic is already in use in the enclosing menu, the characters
	 * of the menu name are tried in order. If all characters of
	 * the menu name have been taken in the enclosing menu, then no mnemonic key will be
	 * available to select this menu.
	 * @param menuName The name of the menu.
	 * @param mnemonic The preferred mnemonic for the menu.
	 * @return A menu item for the menu that was created.
	 */
	public JMenu beginMenu(String menuName, int mnemonic) {
		JMenu menu = new JMenu(menuName);
		Set<Integer> usedMnemonics;
		
		if (menuInfoStack.empty()) {
			topLevel.addMenuItem(menu, -1);
			usedMnemonics = topUsedMnemonics;
		} else {
			MenuInfo menuInfo = menuInfoStack.peek();
			
			menuInfo.menu.add(menu);
			usedMnemonics = menuInfo.usedMnemonics;
		}
		
		menu.setMnemonic(mnemonic);
		
		// Only menus whose mnemonic actually shows in the name are adjusted further.
		if (menu.getDisplayedMnemonicIndex() != -1) {
			// Find a key that's not used
			int index = 0;
			
			// Checks and records the choice in the set of the current level.
			while (usedMnemonics.contains(mnemonic) && index < menuName.length()) {
				mnemonic = charToKeyCode(menuName.charAt(index++));
			}
			
			// When the loop ends because every character was tried, index equals the length and
			// the mnemonic is hidden, even if the last candidate was free.
			if (index < menuName.length()) {
				menu.setMnemonic(mnemonic);
				usedMnemonics.add(mnemonic);
			} else {
				menu.setDisplayedMnemonicIndex(-1);
			}
		}
		
		// Later items and menus go into this menu until the matching endMenu.
		menuInfoStack.push(new MenuInfo(menu));
		
		return menu;
	}
	
	/**
	 * Ends the current menu in the menu tree. This command should be used after every
	 * beginMenu command, and every menu tree must end in a decrease in depth.
	 */
	public void endMenu() {
		if (!menuInfoStack.empty())
			menuInfoStack.pop();
		else
			throw new IllegalStateException("No corresponding beginMenu to endMenu.");
	}
	
	public void reopenMenu() {
		// Reopens the last top-level item as the current menu. It throws ClassCastException if
		// that item is not a JMenu, for example a separator.
		MenuInfo menuInfo = new MenuInfo((JMenu)topLevel.getItemAt(topLevel.getItemCount() - 1));
		
		// Mnemonics already taken in the reopened menu stay taken.
		for (int i = 0; i < menuInfo.menu.getItemCount(); ++i) {
			JMenuItem item = menuInfo.menu.getItem(i);
			
			if (item != null && item.getMnemonic() != 0)
				menuInfo.usedMnemonics.add(item.getMnemonic());
		}
		
		menuInfoStack.push(menuInfo);
	}
	
	/** Adds a separator to the menu tree at the end of the current menu.
	 */
	public void addSeparator() { addSeparator(-1); }
	
	/** Adds a separator to the menu tree at the end of the current menu. The separator will
	 * be added at the requested index in the current menu.
	 * @param itemIndex The location to add the separator to the current menu.
	 */
	public void addSeparator(int itemIndex) {
		if (!menuInfoStack.empty()) {
			MenuInfo menuInfo = menuInfoStack.peek();
			
			// An index of -1 means append at the end.
			menuInfo.menu.add(new JPopupMenu.Separator(), (itemIndex == -1 ? menuInfo.menu.getItemCount() : itemIndex));
		} else {
			topLevel.addSeparator(itemIndex);
		}
	}

	/** Adds a menu item for a specified action to the menu tree at the end of the current menu.
	 * If the action has an associated Mnemonic key, it will be used as the default path for
	 * creating the mnemonic key for the action.
	 * A menu item is guarenteed to succeed in creating a mnemonic key for the item, but it will
	 * fail if there are no additional available mnemonics for subsequent elements of the menu,
	 * or if the menu item has no name.
	 * The default mnemonic for this menu item is the first character of the name of the menu.
	 * If the character is already in use by another menu item, then the first character
	 * after the first character will be used. If all characters of
	 * the menu name have been taken as root menu items, then no mnemonic key will be
	 * available to select this menu item.
	 * @param action The action for the menu item that is being added.
	 */
	public void addMenuItem(Action action) { addMenuItem(action, -1); }
	
	/** Adds a menu item for a specified action at the current location in the current menu.
	 * If the action has an associated Mnemonic key, it will be used as the default path for
	 * creating the mnemonic key for the action.
	 * A menu item is guarenteed to succeed in creating a mnemonic key for the item, but it will
	 * fail if there are no additional available mnemonics for subsequent elements of the menu,
	 * or if the menu item has no name.
	 * The default mnemonic for this menu item is the first character of the name of the menu.
	 * If the character is already in use by another menu item, then the first character
	 * after the first character will be used. If all characters of
	 * the menu name have been taken as root menu items, then no mnemonic key will be
	 * available to select this menu item.
	 * @param action The action for the menu item that is being added.
	 * @param itemIndex The location to add the item to in the current menu.
	 */
	public void addMenuItem(Action action, int itemIndex) {
		JMenuItem menuItem = new JMenuItem(action);
		
		// A mnemonic already set by the action is kept; otherwise the first letter of the text is
		// tried.
		if (menuItem.getDisplayedMnemonicIndex() == -1) {
			String menuItemText = menuItem.getText();
			
			if (menuItemText != null && menuItemText.length() > 0)
				menuItem.setMnemonic(charToKeyCode(menuItemText.charAt(0)));
		}
		
		addMenuItem(menuItem, itemIndex);
	}
	
	/** Adds a menu item to the menu tree at the end of the current menu.
	 * A menu item is guarenteed to succeed in creating a mnemonic key for the item, but it will
	 * fail if there are no additional available mnemonics for subsequent elements of the menu,
	 * or if the menu item has no name.
	 * If the menu item has an associated mnemonic, it will be used by default.
	 * The default mnemonic for this menu item is the first character of the name of the menu.
	 * If the character is already in use by another menu item, then the first character
	 * after the first character will be used. If all characters of
	 * the menu name have been taken as root menu items, then no mnemonic key will be
	 * available to select this menu item.
	 * @param menuItem The menu item to add to the menu tree.
	 */
	public void addMenuItem(JMenuItem menuItem) { addMenuItem(menuItem, -1); }
	
	/** Adds a menu item to the menu tree at the current location in the current menu.
	 * A menu item is guarenteed to succeed in creating a mnemonic key for the item, but it will
	 * fail if there are no additional available mnemonics for subsequent elements of the menu,
	 * or if the menu item has no name.
	 * If the menu item has an associated mnemonic, it will be used by default.
	 * The default mnemonic for this menu item is the first character of the name of the menu.
	 * If the character is already in use by another menu item, then the first character
	 * after the first character will be used. If all characters of
	 * the menu name have been taken as root menu items, then no mnemonic key will be
	 * available to select this menu item.
	 * @param menuItem The menu item to add to the menu tree.
	 * @param itemIndex The location to add the item to in the current menu.
	 */
	public void addMenuItem(JMenuItem menuItem, int itemIndex) {
		Set<Integer> usedMnemonics;
		
		if (menuInfoStack.empty()) {
			topLevel.addMenuItem(menuItem, itemIndex);
			usedMnemonics = topUsedMnemonics;
		} else {
			MenuInfo menuInfo = menuInfoStack.peek();
			
			menuInfo.menu.add(menuItem, (itemIndex == -1 ? menuInfo.menu.getItemCount() : itemIndex));
			usedMnemonics = menuInfo.usedMnemonics;
		}
		
		String menuItemText = menuItem.getText();
		int mnemonic;
		
		// When no mnemonic is displayed, the first character is tried again; otherwise the item's
		// own mnemonic is the starting guess.
		if (menuItem.getDisplayedMnemonicIndex() == -1 && menuItemText != null && menuItemText.length() > 0)
			mnemonic = charToKeyCode(menuItemText.charAt(0));
		else
			mnemonic = menuItem.getMnemonic();
		
		// Find a key that's not used
		int index = 0;
		
		// Characters are tried from the start of the text until one is free. A null text with a
		// clash throws NullPointerException.
		if (usedMnemonics.contains(mnemonic)) {
			while (index < menuItemText.length()) {
				mnemonic = charToKeyCode(menuItemText.charAt(index));

				if (!usedMnemonics.contains(mnemonic))
					break;

				++index;
			}
		}
		
		// index reaching the length means every character was taken, so the mnemonic is hidden
		// instead.
		if (menuItemText != null && index < menuItemText.length()) {
			Action action = menuItem.getAction();
			
			// When the item has an action, the mnemonic is stored on the action so the item picks
			// it up from there.
			if (action != null)
				action.putValue(Action.MNEMONIC_KEY, mnemonic);
			else
				menuItem.setMnemonic(mnemonic);
			usedMnemonics.add(mnemonic);
		} else {
			menuItem.setDisplayedMnemonicIndex(-1);
		}
	}
	
	/**
	 * Only ASCII a to z are upper-cased to match VK codes. Other characters are returned unchanged
	 * as their char value.
	 */
	public static int charToKeyCode(char ch) {
		if (ch >= 'a' && ch <= 'z')
			ch = (char)(ch - 'a' + 'A');
		
		return ch;
	}
	
	/** This interface specifies what the MenuBuilder needs to know about
	 * the "top level" of the menu being built. This top level is the level at the
	 * start of the elements that are being added, and the level in which
	 * the end menu will close the menu's path.
	 */
	private interface TopLevelMenu {
		/** This function is the equivilant function of JComponent.add,
		 * which is used to add an item to a JMenu, but which is not
		 * available because it is hidden using a JMenuPopup component for menus.
		 * @param menuItem The menu item to add to the top level of the menu tree.
		 * @param itemIndex The location to add the menu item to on the top level.
		 * A value of -1 means to add the menu on the end of the top level.
		 */
		public void addMenuItem(JMenuItem menuItem, int itemIndex);
		
		/** This function is used to add a separator to the top level of the menu.
		 * @param itemIndex The location to add the separator to on the top level.
		 * A value of -1 means to add the menu on the end of the top level.
		 */
		public void addSeparator(int itemIndex);
		
		/** This function is used to determine how many items are on the top level
		 * of the menu, and thus is used to determine the last location in the top
		 * level.
		 * @return The number of items on the top level of the menu.
		 */
		public int getItemCount();

		/** Gets the menu item found at a specific index on the top level of the menu.
		 * @param itemIndex The index in the top level in which to get the item.
		 * @return The menu item on the top level of the menu tree at the
		 * requested location.
		 */
		public JMenuItem getItemAt(int itemIndex);
		
		/** Gets the top level component of the menu tree that is being generated.
		 * @return The top level component of the menu tree that is being generated.
		 */
		public JComponent getTopLevelComponent();
	}
	
	/** This is the specific implementation of TopLevelMenu for a JMenuBar.
	 */
	private static class TopLevelMenuBar implements TopLevelMenu {
		public TopLevelMenuBar(JMenuBar menuBar) { this.menuBar = menuBar; }
		
		public void addMenuItem(JMenuItem menuItem, int itemIndex) {
			// A menu bar counts only its menus, so -1 appends at the end.
			menuBar.add(menuItem, (itemIndex == -1 ? getItemCount() : itemIndex));
		}
		
		public void addSeparator(int itemIndex) {
			menuBar.add(new JPopupMenu.Separator(), (itemIndex == -1 ? getItemCount() : itemIndex));
		}

		public int getItemCount() { return menuBar.getMenuCount(); }

		public JMenuItem getItemAt(int itemIndex) { return menuBar.getMenu(itemIndex); }
		
		public JComponent getTopLevelComponent() { return menuBar; }
		
		private JMenuBar menuBar;
	}
	
	/** This is the specific implementation of TopLevelMenu for a JPopupMenu.
	 */
	private static class TopLevelPopupMenu implements TopLevelMenu {
		public TopLevelPopupMenu(JPopupMenu popupMenu) { this.popupMenu = popupMenu; }
		
		public void addMenuItem(JMenuItem menuItem, int itemIndex) {
			popupMenu.add(menuItem, (itemIndex == -1 ? getItemCount() : itemIndex));
		}

		public void addSeparator(int itemIndex) {
			popupMenu.add(new JPopupMenu.Separator(), (itemIndex == -1 ? getItemCount() : itemIndex));
		}
		
		/**
		 * Counts every child, separators included, so getItemAt can fail with a cast error on a
		 * separator.
		 */
		public int getItemCount() { return popupMenu.getComponentCount(); }
		
		public JMenuItem getItemAt(int itemIndex) { return (JMenuItem)popupMenu.getComponent(itemIndex); }
		
		public JComponent getTopLevelComponent() { return popupMenu; }
		
		private JPopupMenu popupMenu;
	}
	
	/** This structure is used to bookkeep a menu along with it's used
	 * mnemonic keys.
	 */
	private static class MenuInfo {
		public MenuInfo(JMenu menu) {
			this.menu = menu;
			usedMnemonics = new HashSet<Integer>();
		}
		
		public final JMenu menu;
		public final Set<Integer> usedMnemonics;
	}
	
	private TopLevelMenu topLevel;
	private Stack<MenuInfo> menuInfoStack;
	private Set<Integer> topUsedMnemonics;
}
