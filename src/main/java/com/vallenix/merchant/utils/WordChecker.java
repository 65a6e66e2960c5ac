/*
 * Finds the first listed word that occurs anywhere inside a text. The first getInstance call
 * builds the one instance, which loads words line by line from the wl.txt asset into a character
 * trie. check then walks the trie from each start offset in turn and reports where the first match
 * begins and how long it is.
 */
package com.vallenix.merchant.utils;

import com.vallenix.merchant.MerchantApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Matches listed words as substrings of text, using a character trie filled from the app's
 * wl.txt asset when the single instance is first created.
 */
public class WordChecker {
	private static WordChecker instance;
	/**
	 * The root's own character is never compared, and addWord rejects the empty word, so the root
	 * is never marked as a word end.
	 */
	private TrieNode rootNode = new TrieNode(' ', false);

	/**
	 * Result of check: ok is true when no listed word was found, with offset and len both 0;
	 * otherwise they give the start index and char length of the match.
	 */
	public static class CheckResult {
		Boolean ok;
		int offset;
		int len;

		public Boolean getOk() {
			return ok;
		}

		public void setOk(Boolean ok) {
			this.ok = ok;
		}

		public int getOffset() {
			return offset;
		}

		public void setOffset(int offset) {
			this.offset = offset;
		}

		public int getLen() {
			return len;
		}

		public void setLen(int len) {
			this.len = len;
		}

		CheckResult(Boolean ok, int offset, int len) {
			this.ok = ok;
			this.offset = offset;
			this.len = len;
		}
	}

	/**
	 * terminate marks that the path from the root to this node spells a whole listed word.
	 */
	class TrieNode {
		Map<Character, TrieNode> table = new HashMap<>();

		Character ch;
		Boolean terminate;

		public Map<Character, TrieNode> getTable() {
			return table;
		}

		public void setTable(Map<Character, TrieNode> table) {
			this.table = table;
		}

		public Character getCh() {
			return ch;
		}

		public void setCh(Character ch) {
			this.ch = ch;
		}

		public Boolean getTerminate() {
			return terminate;
		}

		public void setTerminate(Boolean terminate) {
			this.terminate = terminate;
		}

		TrieNode(Character ch, Boolean terminate) {
			this.ch = ch;
			this.terminate = terminate;
		}

		public TrieNode findChild(Character ch) {
			return table.get(ch);
		}

		public void addChild(Character ch, TrieNode child) {
			table.put(ch, child);
		}

		public void removeChild(TrieNode child) {
			table.remove(child.getCh());
		}

		public void clearChild() {
			table.clear();
		}
	}

	/**
	 * Consumes one character of word per trie step and returns the length of the shortest listed
	 * word that is a prefix of it, or 0; running out of text before a word end also gives 0.
	 */
	private int matchWord(String word, TrieNode node, int length) {
		if (word == null || word.isEmpty()) {
			return 0;
		} else {
			Character ch = word.charAt(0);
			String restWord = word.substring(1);
			TrieNode resultNode = node.findChild(ch);
			if (resultNode != null) {
				// Stops at the first word end, so with both ab and abc listed, abcd yields 2.
				if (resultNode.getTerminate()) {
					return length + 1;
				}
				return matchWord(restWord, resultNode, length + 1);
			}
			return 0;
		}
	}

	private int matchContent(String content) {
		return matchWord(content, rootNode, 0);
	}

	/**
	 * Offsets are tried left to right, so the earliest-starting word wins. Example with ab listed:
	 * for xabc, offset 0 fails on x and offset 1 matches, giving ok false, offset 1, len 2.
	 */
	public CheckResult check(String content) {
		CheckResult cr;
		if (content == null) {
			cr = new CheckResult(true, 0, 0);
		} else if (content.isEmpty()) {
			cr = new CheckResult(true, 0, 0);

		} else {
			int offset = 0;
			while (offset < content.length()) {
				String subContent = content.substring(offset);
				int len = matchContent(subContent);
				if (len > 0) {
					return new CheckResult(false, offset, len);
				}
				offset++;
			}
			cr = new CheckResult(true, 0, 0);
		}
		return cr;
	}

	/**
	 * Follows or creates one child per character, then marks the final node as a word end; adding
	 * a word twice re-marks the same node.
	 */
	private TrieNode tryAddWord(String word, TrieNode node) {
		TrieNode result = null;
		if (word == null || word.isEmpty()) {
			result = node;
			node.setTerminate(true);
		} else {
			Character ch = word.charAt(0);
			String restWord = word.substring(1);
			TrieNode child = node.getTable().get(ch);
			if (child != null) {
				result = tryAddWord(restWord, child);
			} else {
				child = new TrieNode(ch, false);
				node.getTable().put(ch, child);
				result = tryAddWord(restWord, child);
			}
		}

		return result;
	}

	public Boolean addWord(String word) {
		Boolean ok;
		if (word.isEmpty()) {
			ok = false;
		} else {
			TrieNode node = tryAddWord(word, rootNode);
			if (node != null) {
				ok = true;
			} else {
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * One word per UTF-8 line. Any failure is only printed, and the words read before it stay in
	 * the trie.
	 */
	private WordChecker() {
		try {
			InputStream fis = MerchantApplication.getInstance().getAssets().open("wl.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(fis,
					Charset.forName("UTF-8")));
			String word;
			while ((word = br.readLine()) != null) {
				addWord(word);
			}
			br.close();
		} catch (Exception e) {
			System.out.println("read file error " + e.getMessage());
		}
	}

	public static WordChecker getInstance() {
		if (instance == null) {
			instance = new WordChecker();
		}
		return instance;
	}

}
