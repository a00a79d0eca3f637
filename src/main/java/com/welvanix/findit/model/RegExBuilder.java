/*
 * Models a regular expression as a tree of RegExElementBean nodes and turns that tree into a
 * pattern string and a replacement string. Each node carries three integer codes: an element type
 * (anchors, contains, "one of" alternation and lookahead), a char class and a quantifier; these
 * codes also index the label table ELEM_STR. addRegExElement, changeRegExElementType and
 * changeRegExCharClass grow and reshape the tree, and getContextElements limits the type choices
 * offered after the last child. createExpression walks the tree recursively and wraps captured
 * nodes in groups; getExtractionGroups numbers the captured nodes it finds, and
 * createReplaceExpression joins the ReplaceElement list into a replacement. The last built strings
 * are kept in fields, and reset rebuilds the default tree.
 */
package com.welvanix.findit.model;

import com.welvanix.findit.regex.RegExProperties;

import java.util.ArrayList;
import java.util.Vector;

import javax.swing.text.Document;

/**
 * Holds the root node list, the replacement list and the ignore-space flag. Menus and labels come
 * from the static tables below.
 */
public class RegExBuilder 
{
    /**
     * Root nodes of the tree; getExtractionGroups reads only element 0, which reset fills with the
     * top node.
     */
    private Vector m_expressions = new Vector();
    /**
     * Ordered ReplaceElement list that createReplaceExpression joins; reset seeds one entry and
     * removeReplaceElement never drops below one.
     */
    private Vector m_replaceElements = new Vector();
    
    /**
     * Cached results of the last createExpression and createReplaceExpression calls; these are
     * package-private, not private.
     */
    String m_lastExpression = "";
    String m_lastReplaceExpression = "";
    
    /**
     * Labels returned by getReplaceTypes, in the order of REPLACE_TYPE_CHAR (0) and
     * REPLACE_TYPE_EXTRACTION (1).
     */
    private static final String[] REPLACE_ELEMENT_TYPES =
    {
    	  "new text"
    	 ,"extracted element"
    };
    
    public static final int REPLACE_TYPE_CHAR = 0;
    public static final int REPLACE_TYPE_EXTRACTION = 1;
    
    public static final String ATTR_EXTRACTIONS_GROUP_INDEX = "extGroupIdx";
    public static final String ATTR_EXTRACTIONS_GROUP_VALUE = "extGroupVal";
    
    /**
     * Each element code is also an index into ELEM_STR, so a new code needs its label at the same
     * position; for example, BLOCK_ELEM 42 reads the 43rd entry, "Element block".
     */
    public static final int EMPTY_ELEM = 0;
    public static final int BEGINS_WITH_ELEM = 1;
    public static final int ENDS_WITH_ELEM = 2;
    public static final int THEN_CONTAINS_ELEM = 3;
    public static final int ONE_OR_MORE_ELEM = 4;
    public static final int ANY_NUMBER_OF_ELEM = 5;
    public static final int OPTIONAL_ELEM = 6;
    public static final int CHAR_ELEM = 7;
    public static final int CHAR_IN_SET_ELEM = 8;
    public static final int WORD_ELEM = 9;
    public static final int DIGIT_ELEM = 10;
    public static final int LETTER_ELEM = 11;
    public static final int DIGIT_OR_LETTER_ELEM = 12;
    public static final int CONTAINS_ELEM = 13;
    public static final int ANY_CHAR_ELEM = 14;
    public static final int CONTAINS_ONE_OF_ELEM = 15;
    public static final int THEN_CONTAINS_ONE_OF_ELEM = 16;
    public static final int CONTAINS_ALTERNATION_ELEM = 17;
    public static final int BEGINS_WITH_ONE_OF_ELEM = 18;
    public static final int ENDS_WITH_ONE_OF_ELEM = 19;
    public static final int BEGIN_ALTERNATION_ELEM = 20;
    public static final int END_ALTERNATION_ELEM = 21;
    public static final int SPACE_ELEM = 22;
    public static final int SINGLE_OCCURRENCE_ELEM = 23;
    public static final int SPACE_TAB_OR_NL_ELEM = 24;
    public static final int NEWLINE_ELEM = 25;
    public static final int XML_ELEM = 26;
    public static final int TAB_ELEM = 27;
    public static final int CHAR_NOT_IN_SET_ELEM = 28;
    public static final int ANY_NUMBER_OF_LAZY_ELEM = 29;
    public static final int ONE_OR_MORE_LAZY_ELEM = 30;
    public static final int OPTIONAL_LAZY_ELEM = 31;
    public static final int DOESNOT_BEGIN_WITH_ELEM = 32;
    public static final int DOESNOT_END_WITH_ELEM = 33;
    public static final int DOESNOT_BEGIN_WITH_ONE_OF_ELEM = 34;
    public static final int DOESNOT_END_WITH_ONE_OF_ELEM = 35;
    public static final int NOT_FOLLOWED_BY_ELEM = 36;
    public static final int NOT_FOLLOWED_BY_ONE_OF_ELEM = 37;
    public static final int ANY_CHAR_ACROSS_LINES_ELEM = 38;
    public static final int EXACTLY_ELEM = 39;
    public static final int MIN_MAX_TIMES_ELEM = 40;
    public static final int MIN_MAX_TIMES_LAZY_ELEM = 41;
    public static final int BLOCK_ELEM = 42;
    
    /**
     * getStringsForElems indexes this table directly, so a code at or beyond its length throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String[] ELEM_STR =
    {
    	  ""
    	 ,"Line begins with"
    	 ,"Line ends with"
    	 ,"is followed by"
    	 ,"one or more of"
    	 ,"zero or more of"
    	 ,"optional"
    	 ,"text"
	 ,"character in the set"
	 ,"word boundary"
	 ,"any digit"
	 ,"any letter"
	 ,"any digit or letter"
	 	,"Contains" 
		,"anything except line breaks"
		,"Contains one of"
		,"is followed by one of"
		,"Alternation"
		,"Line begins with one of"
		,"Line ends with one of"
		,"Begin Alternation"
		,"End Alternation"
		,"space"
		,"a single occurrence of"
		,"space, tab or line break"
		,"line break"
		,"XML element"
		,"Tab element"
		,"character not in the set"
		,"zero or more of (minimal)"
		,"one or more of (minimal)"
		,"optional (minimal)"	
		,"Line does not begin with"
		,"Line does not end with"
		,"Line does not begin with one of"
		,"Line does not end with one of"
		,"is not followed by"
		,"is not followed by one of"
		,"anything including line breaks"
		,"Exactly"
		,"At least"
		,"At least (minimal)"
		,"Element block"
    };
    
    /**
     * Choices offered when there is no preceding element (EMPTY_ELEM) and for any context code
     * that getContextElements does not list.
     */
    private static int[] START_NEXT =
    {
    	 CONTAINS_ELEM
    	,BEGINS_WITH_ELEM
    	,ENDS_WITH_ELEM
    	,BEGINS_WITH_ONE_OF_ELEM
    	,CONTAINS_ONE_OF_ELEM
    	,ENDS_WITH_ONE_OF_ELEM
    };
     
     /**
      * After a begins-with anchor, the line may continue, take a negative lookahead, or be closed
      * by an ends-with.
      */
     private static int[] BEGINS_WITH_NEXT =
     {
     	 THEN_CONTAINS_ELEM
     	,THEN_CONTAINS_ONE_OF_ELEM
     	,NOT_FOLLOWED_BY_ELEM
     	,NOT_FOLLOWED_BY_ONE_OF_ELEM
       	,ENDS_WITH_ELEM
     };
     
 	 /**
 	  * Same choices as BEGINS_WITH_NEXT; this list is used after any contains-like or
 	  * not-followed-by element.
 	  */
 	 private static int[] THEN_CONTAINS_NEXT =
 	 {
 	 	 THEN_CONTAINS_ELEM
 	 	,THEN_CONTAINS_ONE_OF_ELEM
 	 	,NOT_FOLLOWED_BY_ELEM
 	 	,NOT_FOLLOWED_BY_ONE_OF_ELEM
         ,ENDS_WITH_ELEM
  	 };

 	 /**
 	  * Empty: nothing may follow an ends-with anchor, and addRegExElement returns null in that
 	  * case.
 	  */
 	 private static int[] ENDS_WITH_NEXT =
 	 {
 	  };
 	  
 	 /**
 	  * Choices offered inside an alternation group.
 	  */
 	 private static int[] CONTAINS_ALTERNATION_NEXT =
 	 {
  	 	 CONTAINS_ELEM
   		,CONTAINS_ONE_OF_ELEM
  	 };
 	 	
 	 /**
 	  * Maps the type of the preceding element to the types allowed next. Example:
 	  * ENDS_WITH_ONE_OF_ELEM (19) yields the empty ENDS_WITH_NEXT, and an unlisted code such as
 	  * CHAR_ELEM falls through to START_NEXT. The shared static arrays are returned, so a caller
 	  * that writes into one changes it for every later call.
 	  */
 	 public int[] getContextElements(int contextElem)
 	 {
 	 	switch (contextElem)
 	 	{
		case EMPTY_ELEM:
			return START_NEXT;
		case BEGINS_WITH_ELEM:
		case BEGINS_WITH_ONE_OF_ELEM:
			return BEGINS_WITH_NEXT;
		case ENDS_WITH_ELEM:
		case ENDS_WITH_ONE_OF_ELEM:
			return ENDS_WITH_NEXT;
		case THEN_CONTAINS_ELEM:
		case CONTAINS_ELEM:
		case CONTAINS_ONE_OF_ELEM:
		case THEN_CONTAINS_ONE_OF_ELEM:
		case NOT_FOLLOWED_BY_ELEM:
		case NOT_FOLLOWED_BY_ONE_OF_ELEM:
			return THEN_CONTAINS_NEXT;
		case CONTAINS_ALTERNATION_ELEM:
		case BEGIN_ALTERNATION_ELEM:
		case END_ALTERNATION_ELEM:
			return CONTAINS_ALTERNATION_NEXT;
		}
		
		return START_NEXT; 
 	 }

 	 /**
 	  * Builds a parallel label array: strings[i] is the label of elems[i], so one index selects
 	  * both the code and its label.
 	  */
 	 public static String[] getStringsForElems(int[] elems)
 	 {
 	 	String[] strings = new String[elems.length];
 		
 		for (int i = 0; i < elems.length; i++)
 		{
 			strings[i] = ELEM_STR[elems[i]];
 		}
 		
 		return strings;
 	 }
 	 
 	 /**
 	  * Labels in the same order as getContextElements, so a list index picked from these strings
 	  * maps back to that array.
 	  */
 	 public String[] getContextStrings(int contextElem)
 	 {
 	 	return getStringsForElems(getContextElements(contextElem));
 	 }
 	 
 	 /**
 	  * Positions within QUANTIFIER_LIST, for example QTY_INDEX_EXACTLY_ELEM 7 holds EXACTLY_ELEM.
 	  * Position 0 holds SINGLE_OCCURRENCE_ELEM, which, like EMPTY_ELEM, produces no suffix in
 	  * getQuantifierExpressionPart.
 	  */
 	 public static final int QTY_INDEX_EMPTY_ELEM = 0;
 	 public static final int QTY_INDEX_ONE_OR_MORE_ELEM = 1;
 	 public static final int QTY_INDEX_ONE_OR_MORE_LAZY = 2;
 	 public static final int QTY_INDEX_ANY_NUMBER_OF_ELEM = 3;
 	 public static final int QTY_INDEX_ANY_NUMBER_OF_LAZY_ELEM = 4;
 	 public static final int QTY_INDEX_OPTIONAL_ELEM = 5;
 	 public static final int QTY_INDEX_OPTIONAL_LAZY_ELEM = 6;
 	 public static final int QTY_INDEX_EXACTLY_ELEM = 7;
 	 public static final int QTY_INDEX_MIN_MAX_ELEM = 8;
 	 public static final int QTY_INDEX_MIN_MAX_LAZY_ELEM = 9;
 	 
 	 public static int[] QUANTIFIER_LIST =
 	 {
 	 	 SINGLE_OCCURRENCE_ELEM
 	 	,ONE_OR_MORE_ELEM
 	 	,ONE_OR_MORE_LAZY_ELEM
  	 	,ANY_NUMBER_OF_ELEM
 	 	,ANY_NUMBER_OF_LAZY_ELEM
 	 	,OPTIONAL_ELEM
 	 	,OPTIONAL_LAZY_ELEM
 	 	,EXACTLY_ELEM
 	 	,MIN_MAX_TIMES_ELEM
 	 	,MIN_MAX_TIMES_LAZY_ELEM
 	 };
 	 
	 /**
	  * Positions within CHAR_CLASS, for example CHAR_CLASS_INDEX_BLOCK_ELEM 1 holds BLOCK_ELEM.
	  */
	 public static final int CHAR_CLASS_INDEX_CHAR_ELEM = 0;
	 public static final int CHAR_CLASS_INDEX_BLOCK_ELEM = 1;
	 public static final int CHAR_CLASS_INDEX_CHAR_IN_SET_ELEM = 2;
	 public static final int CHAR_CLASS_INDEX_CHAR_NOT_IN_SET = 3;
	 public static final int CHAR_CLASS_INDEX_ANY_CHAR_ELEM = 4;
	 public static final int CHAR_CLASS_INDEX_ANY_CHAR_OR_NEWLINE = 5;
	 public static final int CHAR_CLASS_INDEX_WORD_ELEM = 6;
	 public static final int CHAR_CLASS_INDEX_DIGIT_ELEM = 7;
	 public static final int CHAR_CLASS_INDEX_LETTER_ELEM = 8;
	 public static final int CHAR_CLASS_INDEX_DIGIT_OR_LETTER_ELEM = 9;
	 public static final int CHAR_CLASS_INDEX_SPACE = 10;
	 public static final int CHAR_CLASS_INDEX_SPACE_TAB_OR_NL = 11;
	 public static final int CHAR_CLASS_INDEX_NEWLINE = 12;
	 public static final int CHAR_CLASS_INDEX_XML = 13;
	 public static final int CHAR_CLASS_INDEX_TAB = 14;
 	 
 	 public static int[] CHAR_CLASS =
 	 {
 	 	 CHAR_ELEM
 	 	,BLOCK_ELEM
	 	,CHAR_IN_SET_ELEM
	 	,CHAR_NOT_IN_SET_ELEM
	 	,ANY_CHAR_ELEM
	 	,ANY_CHAR_ACROSS_LINES_ELEM
	 	,WORD_ELEM
 	 	,DIGIT_ELEM
 	 	,LETTER_ELEM
 	 	,DIGIT_OR_LETTER_ELEM
 	 	,SPACE_ELEM
 	 	,SPACE_TAB_OR_NL_ELEM
 	 	,NEWLINE_ELEM
 	 	,XML_ELEM
  	 	,TAB_ELEM
 	 };
 	 
 	 public String[] getQuantifierStrings()
 	 { return getStringsForElems(QUANTIFIER_LIST); }

 	 public String[] getCharClassesStrings()
 	 {  return getStringsForElems(CHAR_CLASS); }
 
 	/**
 	 * The four cases fall through into ret = true. These are the same four classes that
 	 * changeRegExCharClass marks as taking a literal value.
 	 */
 	public boolean supportsValue(int el)
 	{
 		boolean ret = false; 
 		switch (el)
 		{
 			case XML_ELEM:
 			case CHAR_ELEM:
 			case CHAR_IN_SET_ELEM:
 			case CHAR_NOT_IN_SET_ELEM:
 				ret = true;
 		}
 		
 		return ret;
 	}
 	
 	/**
 	 * Linear search that returns the position of the first match. An absent type yields 0, the
 	 * first choice, rather than a sentinel; for example, THEN_CONTAINS_ELEM looked up in
 	 * START_NEXT gives 0.
 	 */
 	public int getElementTypeIndexForType(int elementType, int[] elementTypes)
 	{
 		for (int i = 0; i < elementTypes.length; i++)
 		{
 			if (elementType == elementTypes[i])
 				return i;
 		}
 		
 		return 0; 
 	}
 	
	/**
	 * Builds a fresh leaf whose type menu comes from the context code. The selected index is
	 * looked up in the same list, so menu and index stay consistent, and a type missing from the
	 * list selects entry 0. The leaf starts with the plain text class, no quantifier and a literal
	 * value allowed.
	 */
	public RegExElementBean createRegExElement(int elementType, int contextElementType)
	{
		RegExElementBean regexElement = new RegExElementBean();
		regexElement.setElementTypes(getContextElements(contextElementType), getContextStrings(contextElementType));
		regexElement.setCharClasses(CHAR_CLASS, getStringsForElems(CHAR_CLASS));
		regexElement.setQuantifiers(QUANTIFIER_LIST, getStringsForElems(QUANTIFIER_LIST));
		regexElement.setSelectedElementType(elementType);
		regexElement.setSelectedElementTypeIndex(getElementTypeIndexForType(elementType, getContextElements(contextElementType)));
		regexElement.setSelectedCharClass(CHAR_ELEM);
		regexElement.setSelectedCharClassIndex(CHAR_CLASS_INDEX_CHAR_ELEM);
		regexElement.setSelectedQuantifier(EMPTY_ELEM);
		regexElement.setSelectedQuantifierIndex(QTY_INDEX_EMPTY_ELEM);
		regexElement.setSupportsLiteralValue(true);
		
		return regexElement;
	}

	/**
	 * The minimum depends on the container's own type, not on a context. For example, a
	 * CONTAINS_ONE_OF_ELEM container with three children loses the third, but with two it is left
	 * unchanged.
	 */
	public void removeRegExElement(RegExElementBean container)
	{
		int contextElementType = EMPTY_ELEM;
		if (container != null)
		{
			contextElementType = container.getSelectedElementType();
		}
		
		// "one of" elements keep at least two alternations
		int minimumSize = 0;
		switch (contextElementType)
		{
			case CONTAINS_ONE_OF_ELEM:
			case THEN_CONTAINS_ONE_OF_ELEM:
			case BEGINS_WITH_ONE_OF_ELEM:
			case ENDS_WITH_ONE_OF_ELEM:
			case NOT_FOLLOWED_BY_ONE_OF_ELEM:
				minimumSize = 2;
				break;
		}
		
		Vector childElements = container.getChildElements();
		int len = childElements.size();
		// The last child is removed only when more than minimumSize children exist; otherwise the
		// call does nothing.
		if (len > minimumSize)
		{
			childElements.removeElementAt(len - 1);
		}
	}

	/**
	 * Returns the last child, or null when the container has none; addRegExElement uses it as the
	 * context for the next child.
	 */
	public RegExElementBean getContextElement(RegExElementBean container)
	{
		Vector childElements = container.getChildElements();
		RegExElementBean contextElement = null;
		
		if (childElements.size() > 0)
		{
			contextElement = (RegExElementBean)childElements.elementAt(childElements.size() - 1);
		}
		
		return contextElement;
	}
	
	/**
	 * Appends an empty replacement element at the end and returns it for the caller to fill in.
	 */
	public ReplaceElement addReplaceElement()
	{
		ReplaceElement replaceElement = new ReplaceElement();
		m_replaceElements.add(replaceElement);
		return replaceElement;
	}

	/**
	 * Removes the last entry only while more than one remains, so the list never becomes empty.
	 */
	public void removeReplaceElement()
	{
		int num = m_replaceElements.size();
		if (num > 1)
		{
			m_replaceElements.removeElementAt(num - 1);
		}
	}

	/**
	 * Picks the new child's default type from the type of the current last child. No child gives
	 * CONTAINS_ELEM, an anchor, contains or lookahead gives THEN_CONTAINS_ELEM, and an ends-with
	 * returns null without adding anything. An alternation group gets a sibling group of the same
	 * kind holding one CONTAINS_ELEM leaf.
	 */
	public RegExElementBean addRegExElement(RegExElementBean container)
	{
		RegExElementBean contextElement = getContextElement(container);
		int contextElementType = EMPTY_ELEM;
		if (contextElement != null)
		{
			contextElementType = contextElement.getSelectedElementType();
		}
		int elementType = CONTAINS_ELEM;
		
		switch (contextElementType)
		{
			case EMPTY_ELEM:
				elementType = CONTAINS_ELEM;
				break;
			case BEGINS_WITH_ELEM:
			case CONTAINS_ELEM:
			case CONTAINS_ONE_OF_ELEM:
			case THEN_CONTAINS_ONE_OF_ELEM:
			case NOT_FOLLOWED_BY_ELEM:
			case NOT_FOLLOWED_BY_ONE_OF_ELEM:
			case BEGINS_WITH_ONE_OF_ELEM:
				elementType = THEN_CONTAINS_ELEM;
				break;
			case ENDS_WITH_ELEM:
			case ENDS_WITH_ONE_OF_ELEM:
				return null;
			case CONTAINS_ALTERNATION_ELEM:
			case BEGIN_ALTERNATION_ELEM:
			case END_ALTERNATION_ELEM:
			{
				// Each group is built with an EMPTY_ELEM context, and its first leaf uses the
				// group code as context, so that leaf's menu is CONTAINS_ALTERNATION_NEXT.
				RegExElementBean alternation = null;
				switch (contextElementType)
				{
				case CONTAINS_ALTERNATION_ELEM:
					alternation = createRegExElement(CONTAINS_ALTERNATION_ELEM, EMPTY_ELEM);
					alternation.setShowAsComposite(false);
					alternation.setCompositeTag("Alternation");
					alternation.addElement(createRegExElement(CONTAINS_ELEM, CONTAINS_ALTERNATION_ELEM));
					break;
				case BEGIN_ALTERNATION_ELEM:
					alternation = createRegExElement(BEGIN_ALTERNATION_ELEM, EMPTY_ELEM);
					alternation.setShowAsComposite(false);
					alternation.setCompositeTag("Alternation");
					alternation.addElement(createRegExElement(CONTAINS_ELEM, BEGIN_ALTERNATION_ELEM));
					break;
				case END_ALTERNATION_ELEM:
					alternation = createRegExElement(END_ALTERNATION_ELEM, EMPTY_ELEM);
					alternation.setShowAsComposite(false);
					alternation.setCompositeTag("Alternation");
					alternation.addElement(createRegExElement(CONTAINS_ELEM, END_ALTERNATION_ELEM));
					break;
				}
				
				if (alternation != null)
				{
					container.addElement(alternation);
					return alternation;
				}
				break;
			}
			default:
				elementType = CONTAINS_ELEM;
				break;
		}

		// The new leaf's menu is built from the context type, so only follow-ups valid after the
		// previous element are offered.
		RegExElementBean regexElement = createRegExElement(elementType, contextElementType);
		container.addElement(regexElement);
		
		return regexElement;
	}

	/**
	 * A "one of" type needs at least two alternation groups as children. Other children are
	 * stashed through setSavedElements, and earlier alternations come back through
	 * getSavedAlternations. Any other type makes the element non-composite but leaves its children
	 * in place. Example: a leaf with no children switched to BEGINS_WITH_ONE_OF_ELEM gets a new
	 * vector filled with two BEGIN_ALTERNATION_ELEM groups, each holding one CONTAINS_ELEM leaf.
	 */
	public RegExElementBean changeRegExElementType(RegExElementBean element, int newElementType)
	{
		if (element.getSelectedElementType() == newElementType)
			return element;
		
		element.setSelectedElementType(newElementType);
		
		switch (newElementType)
		{
			case CONTAINS_ONE_OF_ELEM:
			case THEN_CONTAINS_ONE_OF_ELEM:
			case BEGINS_WITH_ONE_OF_ELEM:
			case ENDS_WITH_ONE_OF_ELEM:
			case NOT_FOLLOWED_BY_ONE_OF_ELEM:
			{
				Vector childElements = element.getChildElements();
				
				// The current children are kept only when there are at least two and the first is
				// already an alternation group; a list of two or more that is not alternations is
				// treated as block content and saved.
				if (childElements.size() < 2 || !isAlternationGroup((RegExElementBean)childElements.get(0)))
				{
					if (childElements.size() >= 2)
					{
						element.setSavedElements(childElements);
					}
					childElements = element.getSavedAlternations();
					if (childElements == null) childElements = new Vector();
				}
				
				// The vector is installed before the loop, and the loop ends only when
				// element.addElement grows this same vector.
				element.setChildElements(childElements);
				
				while(childElements.size() < 2)
				{
					RegExElementBean alternation = null;
					switch (newElementType)
					{
					case CONTAINS_ONE_OF_ELEM:
					case THEN_CONTAINS_ONE_OF_ELEM:
					case NOT_FOLLOWED_BY_ONE_OF_ELEM:
						alternation = createRegExElement(CONTAINS_ALTERNATION_ELEM, EMPTY_ELEM);
						alternation.setShowAsComposite(false);
						alternation.setCompositeTag("Alternation");
						alternation.addElement(createRegExElement(CONTAINS_ELEM, CONTAINS_ALTERNATION_ELEM));
						break;
					case BEGINS_WITH_ONE_OF_ELEM:
						alternation = createRegExElement(BEGIN_ALTERNATION_ELEM, EMPTY_ELEM);
						alternation.setShowAsComposite(false);
						alternation.setCompositeTag("Alternation");
						alternation.addElement(createRegExElement(CONTAINS_ELEM, BEGIN_ALTERNATION_ELEM));
						break;
					case ENDS_WITH_ONE_OF_ELEM:
						alternation = createRegExElement(END_ALTERNATION_ELEM, EMPTY_ELEM);
						alternation.setShowAsComposite(false);
						alternation.setCompositeTag("Alternation");
						alternation.addElement(createRegExElement(CONTAINS_ELEM, END_ALTERNATION_ELEM));
						break;
					}
					
					element.addElement(alternation);
				}
				
				element.setIsComposite(true);
				break;
			}
			default:
				element.setIsComposite(false);
				// a block char class rebuilds its child elements after the type change
				if (element.getSelectedCharClass() == BLOCK_ELEM)
				{
					changeRegExCharClass(element, BLOCK_ELEM, true);
				}

				break;
		}
		
		return element;
	}
	
	/**
	 * Records the quantifier and sets which count inputs the element shows: one exact count for
	 * EXACTLY_ELEM, min and max for both min-max variants, and neither otherwise.
	 * getQuantifierExpressionPart later reads those counts.
	 */
	public RegExElementBean changeRegExQuantifierType(RegExElementBean element, int newElementType)
	{
		if (element.getSelectedElementType() == newElementType)
			return element;
		
		element.setSelectedQuantifier(newElementType);
		
		switch (newElementType)
		{
			case EXACTLY_ELEM:
				element.setIsShowExactly(true);
				element.setIsShowMinMax(false);
				break;
			case MIN_MAX_TIMES_ELEM:
			case MIN_MAX_TIMES_LAZY_ELEM:
				element.setIsShowMinMax(true);
				element.setIsShowExactly(false);
				break;
				default:
					element.setIsShowExactly(false);
					element.setIsShowMinMax(false);
					break;
		}

		return element;
	}

	
	/**
	 * True for the three group kinds that addRegExElement and changeRegExElementType create. Those
	 * methods use it to tell alternation children apart from block children.
	 */
	public boolean isAlternationGroup(RegExElementBean element)
	{
		switch (element.getSelectedElementType())
		{
			case CONTAINS_ALTERNATION_ELEM:
			case BEGIN_ALTERNATION_ELEM:
			case END_ALTERNATION_ELEM:
				return true;
			default:
				return false;
		}
	}

	/**
	 * force re-applies the class even when it is unchanged, as changeRegExElementType does for
	 * BLOCK_ELEM. A block is the reverse of a "one of" element: alternation children are saved
	 * through setSavedAlternations and block children are restored through getSavedElements. Below
	 * two children, a CONTAINS_ELEM leaf is appended, and then addRegExElement appends a follow-up
	 * whose type is chosen from that leaf, THEN_CONTAINS_ELEM. An empty element therefore ends
	 * with two children, and one with a single child ends with three.
	 */
	public RegExElementBean changeRegExCharClass(RegExElementBean element, int newCharClass , boolean force)
	{
		if (element.getSelectedCharClass() == newCharClass && !force)
			return element;

		element.setSelectedCharClass(newCharClass);
		element.setIsComposite(false);
		

		switch (newCharClass)
		{
			case CHAR_ELEM:
			case CHAR_IN_SET_ELEM:
			case CHAR_NOT_IN_SET_ELEM:
			case XML_ELEM:
				element.setSupportsLiteralValue(true);
				break;
			case BLOCK_ELEM:
		
				Vector blockElements = element.getChildElements();
				
				if (blockElements.size() < 2 || isAlternationGroup((RegExElementBean)blockElements.get(0)))
				{
					if (blockElements.size() >= 2)
					{
						element.setSavedAlternations(blockElements);
					}
					blockElements = element.getSavedElements();
					if (blockElements == null) blockElements = new Vector();
				}

				element.setChildElements(blockElements);
				
				if (blockElements.size() < 2)
				{
					blockElements.add(createRegExElement(CONTAINS_ELEM, CONTAINS_ALTERNATION_ELEM));
					addRegExElement(element);
				}
				
				element.setIsComposite(true);
				element.setSupportsLiteralValue(false);
			break;
			default:
				element.setIsComposite(false);
				element.setSupportsLiteralValue(false);
				break;
		}
		
		return element;
	}

	/**
	 * Returns the field itself, so callers that modify the vector change the builder's state
	 * directly.
	 */
	public Vector getExpressions()
	{
		return m_expressions;
	}
	
	/**
	 * Returns the live list that createReplaceExpression reads.
	 */
	public Vector getReplaceElements()
	{
		return m_replaceElements;
	}
	
	public String[] getReplaceTypes()
	{
		return REPLACE_ELEMENT_TYPES;		
	}

	/**
	 * Read only for leaf nodes in createExpression; reset does not clear it.
	 */
	private boolean m_ignoreSpace = false;

	public void setIgnoreSpace(boolean val)
	{
		m_ignoreSpace = val;
	}
	
	/**
	 * Seeds the default tree and one replacement element.
	 */
	public RegExBuilder()
	{
		reset();
	}

	/**
	 * Uses the given vectors as they are, without calling reset; getExtractionGroups needs at
	 * least one node in expressions.
	 */
	public RegExBuilder(Vector expressions, Vector replaceElements)
	{
		m_expressions = expressions;
		m_replaceElements = replaceElements;
	}

	/**
	 * Backslash and dollar are the two characters with meaning in java.util.regex replacement
	 * strings, so both are prefixed with a backslash: "a$1" becomes "a\$1", not a reference to
	 * group 1.
	 */
	public String escapeReplaceLiteralValue(String value)
	{
		int len = value.length();
		StringBuffer escaped = new StringBuffer(len);
		
		for (int i = 0; i < len; i++)
		{
			char ch = value.charAt(i);
			
			switch (ch)
			{
				case '\\':
				case '$':
					escaped.append('\\')
						   .append(ch);
					break; 
				default:
					escaped.append(ch);
					break;
			}
		}
		
		return escaped.toString();
	}

	/**
	 * Prefixes each regex metacharacter with a backslash, for example "1.5*" becomes "1\.5\*".
	 * Each character grows to at most two, hence the buffer of len * 2.
	 */
	public String escapeLiteralValue(String value, RegExProperties regexProps)
	{
		int len = value.length();
		StringBuffer escaped = new StringBuffer(len * 2);
		
		for (int i = 0; i < len; i++)
		{
			char ch = value.charAt(i);
			
			switch (ch)
			{
				case '.':
				case '*':
				case '?':
				case '+':
				case '{':
				case '}':
				case '(':
				case ')':
				case '$':
				case '[':
				case ']':
				case '|':
				case '^':
				case '\\':
					escaped.append('\\')
						   .append(ch);
					break; 
				default:
					escaped.append(ch);
					break;
			}
		}
		
		return escaped.toString();
	}

	/**
	 * Concatenates the replacement elements in list order; any type other than the two handled
	 * cases contributes nothing.
	 */
	public String createReplaceExpression()
	{
		StringBuffer expression = new StringBuffer(100);
		int numOfElements = m_replaceElements.size();
		
		for (int i = 0; i < numOfElements; i++)
		{
			ReplaceElement element = (ReplaceElement)m_replaceElements.elementAt(i);
			
			switch (element.getType())
			{
				// reference to an extracted group
				case ReplaceElement.TYPE_CAPTURE:
					int captureId = element.getCaptureId();
					// Only ids above 0 are emitted, so "$0" (the whole match) is never produced.
					// An id of 3 appends "$3". Other types add nothing.
					if (captureId > 0) 
						expression.append("$")
							.append(captureId);
					break;
				// literal replacement text
				case ReplaceElement.TYPE_LITERAL:
					expression.append(escapeReplaceLiteralValue(element.getLiteral()));
					break;
			}
		}
		
		m_lastReplaceExpression = expression.toString(); 
		return m_lastReplaceExpression;
	}
	
	/**
	 * Discards both lists. The top node starts as a leaf, and addRegExElement gives it a first
	 * CONTAINS_ELEM child, since an empty node has context EMPTY_ELEM. The tag is an HTML string,
	 * which Swing labels render in bold.
	 */
	public void reset()
	{
		m_expressions = new Vector();
		m_replaceElements = new Vector();

		RegExElementBean top = createRegExElement(CONTAINS_ELEM, EMPTY_ELEM);
		top.setShowAsComposite(false);
		top.setCompositeTag("<html><b>Text</b></html>");
		
		addRegExElement(top);
		m_expressions.add(top);
		
		ReplaceElement firstReplace = new ReplaceElement();
		m_replaceElements.add(firstReplace);
		
	}
	
	public String getLastReplaceExpression()
	{
		return m_lastReplaceExpression;
	}
	
	/**
	 * Numbering restarts at 1 on each call. Example: a captured root whose children are a captured
	 * leaf, a captured CONTAINS_ONE_OF_ELEM and an uncaptured leaf yields {"1", "2"}; an
	 * uncaptured root yields an empty array.
	 */
	public String[] getExtractionGroups()
	{
		ArrayList list = new ArrayList();
		
		m_lastAddedExtraction = 1;
		addExtractionGroup(list, (RegExElementBean)m_expressions.elementAt(0));

		return (String[])list.toArray(new String[list.size()]);
	}
	
	/**
	 * Next group number to hand out; it is shared across the recursion of one getExtractionGroups
	 * call.
	 */
	private int m_lastAddedExtraction;
	
	/**
	 * Stops at an uncaptured node without descending, so captured nodes below it get no number.
	 * Leaves, blocks and "one of" composites count as one group each, and other composites are
	 * searched child by child.
	 */
	private void addExtractionGroup(ArrayList list, RegExElementBean ex)
	{
		if (!ex.isCaptured()) return;
		
		// A block is one group whatever its element type, since its children never capture.
		if (!ex.isComposite() || ex.getSelectedCharClass() == BLOCK_ELEM)
		{
			list.add(Integer.toString(m_lastAddedExtraction++));
		}
		else
		{
			switch (ex.getSelectedElementType())
			{
				case CONTAINS_ONE_OF_ELEM:
				case THEN_CONTAINS_ONE_OF_ELEM:
				case BEGINS_WITH_ONE_OF_ELEM:
				case ENDS_WITH_ONE_OF_ELEM:
				case NOT_FOLLOWED_BY_ONE_OF_ELEM:
				case BLOCK_ELEM:
					list.add(Integer.toString(m_lastAddedExtraction++));
					break;
				default:
					Vector childElements = ex.getChildElements();
					int numOfChildren = childElements.size();
	
					for (int i = 0; i < numOfChildren; i++)
					{
						RegExElementBean child = (RegExElementBean)childElements.elementAt(i);
						addExtractionGroup(list, child);
					}
					break;
			}
		}
	}
	
	/**
	 * Lazy variants append "?" to the greedy form. Examples: exactly 3 gives "{3}", and min 2, max
	 * 5, lazy gives "{2,5}?". Unlisted codes, including EMPTY_ELEM and SINGLE_OCCURRENCE_ELEM,
	 * give "".
	 */
	private String getQuantifierExpressionPart(RegExElementBean el)
	{
		String qty;
		
		switch (el.getSelectedQuantifier())
		{
    	 case ANY_NUMBER_OF_ELEM:
    		qty = "*";
    		break;
    	 case ANY_NUMBER_OF_LAZY_ELEM:
    		qty = "*?";
    		break;
    	 case ONE_OR_MORE_ELEM:
    		qty = "+";
    		break;
    	 case ONE_OR_MORE_LAZY_ELEM:
    		qty = "+?";
    		break;
    	 case OPTIONAL_ELEM:
    		qty = "?";
    		break;
    	 case OPTIONAL_LAZY_ELEM:
    		qty = "??";
    		break;
    	 case EXACTLY_ELEM:
     		qty = "{" + el.getExactly() + "}";
     		break;
    	 case MIN_MAX_TIMES_ELEM:
     		qty = "{" + el.getMin() + "," + el.getMax() + "}";
     		break;
    	 case MIN_MAX_TIMES_LAZY_ELEM:
     		qty = "{" + el.getMin() + "," + el.getMax() + "}?";
     		break;
    	 default:
    		qty = "";   
 		}
	 	
		return qty;
	}
	
	public String getLastExpression()
	{
		return m_lastExpression;
	}
	
	/**
	 * Starts at depth 0 with capture allowed, so the root's own captured flag decides its
	 * grouping.
	 */
	public String createExpression(RegExElementBean ex, RegExProperties regexProps)
	{
		m_lastExpression = createExpression(ex, regexProps, 0, true);

	 	return m_lastExpression;
	}
	
	/**
	 * Composite nodes join their children's strings and then wrap them according to type and char
	 * class. Leaves build a fragment from char class, literal and quantifier, then add the anchor
	 * or lookahead for their element type. depth is incremented on entry, so the root is at depth
	 * 1.
	 */
	private String createExpression(RegExElementBean ex, RegExProperties regexProps, int depth, boolean capture)
	{
		depth++;
		
    	StringBuffer regex = new StringBuffer(100);
		String qty = "";
		String val = "";

    	String expression = "";
    	int elemType = ex.getSelectedElementType();

		if (ex.isComposite())
		{
			/**
			 * recurse 
			 */
			int numOfChildren = ex.getChildElements().size();
				
			for (int i = 0; i < numOfChildren; i++)
			{
				// capture is recomputed for each child: children of an alternation group and of a
				// block never capture on their own, and other children inherit this node's
				// captured flag.
				capture = true;
				
				switch (elemType)
				{
					case CONTAINS_ALTERNATION_ELEM:
					case BEGIN_ALTERNATION_ELEM:
					case END_ALTERNATION_ELEM:
						capture = false;
						break;
					default:
						if (ex.getSelectedCharClass() == BLOCK_ELEM)
						{
							capture = false;
						}
						else
						{
							capture = ex.isCaptured();
						}
				}
				
		    	String sub = createExpression((RegExElementBean)ex.getChildElements().elementAt(i), regexProps, depth, capture);
		    	
		    	// After a block child is built, capture returns to the block's own flag, so the
		    	// wrapping below uses it.
		    	if (ex.getSelectedCharClass() == BLOCK_ELEM)
	    		{
		    		capture = ex.isCaptured();
	    		}		    	
				
				switch (elemType)
				{
					case CONTAINS_ONE_OF_ELEM:
					case THEN_CONTAINS_ONE_OF_ELEM:
					case BEGINS_WITH_ONE_OF_ELEM:
					case ENDS_WITH_ONE_OF_ELEM:
					case NOT_FOLLOWED_BY_ONE_OF_ELEM:
		    			// "One of" types join their children with "|", so children "cat" and "dog"
		    			// give "cat|dog"; all other types concatenate.
		    			if (expression.length() > 0)
		        		{ expression = expression + "|" + sub; }
		    			else
		    			{ expression = sub; }
						break;
					default:
						expression = expression + sub;
				}
			}
			
			/**
			 * Only capture if the captured element is in the top 2 levels
			 */
			if (depth >= 3) capture = false;
			
			// Example with "cat|dog": a captured CONTAINS_ONE_OF_ELEM gives "(cat|dog)" and an
			// uncaptured one "(?:cat|dog)". BEGINS_WITH_ONE_OF_ELEM adds a leading "^" and
			// ENDS_WITH_ONE_OF_ELEM a trailing "$". NOT_FOLLOWED_BY_ONE_OF_ELEM always gives the
			// non-capturing "(?!cat|dog)". Other composites are changed only when their char class
			// is BLOCK_ELEM.
			switch (elemType)
			{
		 	 case CONTAINS_ONE_OF_ELEM:
		 	 case THEN_CONTAINS_ONE_OF_ELEM:
    		 	if (capture)
    		 	{ expression = "(" + expression + ")"; }
    		 	else
    		 	{ expression = "(?:" + expression + ")"; }
    		 	break;
		 	 case BEGINS_WITH_ONE_OF_ELEM:
    		 	if (capture)
    		 	{
    		 		expression = "^(" + expression + ")";
    		 	}
    		 	else
    		 	{
    		 		expression = "^(?:" + expression + ")";
    		 	}
    		 	break;
		 	 case ENDS_WITH_ONE_OF_ELEM:
    		 	if (capture)
    		 	{
    		 		expression = "(" + expression + ")$";
    		 	}
    		 	else
    		 	{
    		 		expression = "(?:" + expression + ")$";
    		 	}
    		 	break;
		 	 case NOT_FOLLOWED_BY_ONE_OF_ELEM:
    			expression = "(?!" + expression + ")";
    			break;
    		 default:
			 	switch (ex.getSelectedCharClass())
   			 	{
    			 case BLOCK_ELEM:
    				 
    				// deny capturing > n deep, where n = 2 for top level check
    				if (depth >= 3) capture = false;

    				// Only BEGINS_WITH_ELEM and ENDS_WITH_ELEM add anchors around a block; every
    				// other element type adds none.
    				int selectedType = ex.getSelectedElementType();
					String startAnchor = "";
					String endAnchor = "";
					
					if (selectedType == BEGINS_WITH_ELEM)
					{
						startAnchor = "^";
					}
					else if (selectedType == ENDS_WITH_ELEM)
					{
						endAnchor = "$";
					}
					
    				// Example for block text "ab" with "+": captured gives "((?:ab)+)" and
    				// uncaptured "(?:ab)+", plus "^" in front under BEGINS_WITH_ELEM. Without a
    				// quantifier, an uncaptured block returns the bare joined text.
    				String qfy = getQuantifierExpressionPart(ex);
    				if (qfy.length() > 0)
    				{
    					if (capture)
    					{ expression = startAnchor + "((?:" + expression + ")" + qfy + ")" + endAnchor; }
    					else
    					{ expression = startAnchor + "(?:" + expression + ")" + qfy + endAnchor; }
    				}
    				else
    				{
    					if (capture)
    					{ expression = startAnchor + "(" + expression + ")" + endAnchor; }
    				}
    		
    		    	break;
   			 	}
			}
			
			return expression;
		}

		// A leaf captures only when its parent allowed it and its own flag is set.
		capture = capture ? ex.isCaptured() : capture;

		qty = getQuantifierExpressionPart(ex);
		
    	// The literal is escaped before every use, so set contents are escaped too: "a.b" in
    	// CHAR_IN_SET_ELEM gives "[a\.b]".
    	String literalValue = escapeLiteralValue(ex.getLiteralValue(), regexProps);
    	int literalValueLength = literalValue.length();
    	switch (ex.getSelectedCharClass())
    	{
    	 case CHAR_ELEM:
     		// An empty literal yields nothing, and its quantifier is dropped with it. With a
     		// quantifier, a literal longer than one character is grouped so the quantifier covers
     		// all of it: "ab" with "+" gives "(?:ab)+", and "a" gives "a+". Length is measured
     		// after escaping, so "." becomes "\." of length 2 and gives "(?:\.)+".
     		if (literalValueLength == 0)
     		{
     			qty = "";
     			val = "";
     		}
     		else if (qty.length() == 0)
    		{
    			val = literalValue;
    		}
    		else
    		{
	    		if (literalValueLength > 1)
	    		{
	    			val = "(?:" + literalValue + ")" + qty;
	    		}
	    		else if (literalValueLength == 1)
	    		{
	    		 val = literalValue + qty;
	    		}
	    		else
	    		{
	    		 val = literalValue;
	    		}
    		}
    	 	break;
    	 case CHAR_IN_SET_ELEM:
     		val = "[" + literalValue + "]" + qty;
     		break;
    	 case CHAR_NOT_IN_SET_ELEM:
     		val = "[^" + literalValue + "]" + qty;
     		break;
    	 case ANY_CHAR_ELEM:
    	 	val = "." + qty;
    		break;
    	 case ANY_CHAR_ACROSS_LINES_ELEM:
    		 	// Matches any character or a newline, so the match crosses lines without the
    		 	// DOTALL flag.
    		 	val = "(?:.|\\n)" + qty;
    	 		break;
    	 case WORD_ELEM:
     		val = "\\w" + qty;
     		break;
    	 case DIGIT_ELEM:
     		val = "[0-9]" + qty;
     		break;
    	 case LETTER_ELEM:
     		val = "[a-zA-Z]" + qty;
     		break;
    	 case DIGIT_OR_LETTER_ELEM:
     		val = "[0-9a-zA-Z]" + qty;
     		break;
    	 case SPACE_ELEM:
     		val = " " + qty;
     		break;
    	 case SPACE_TAB_OR_NL_ELEM:
     		val = "\\s" + qty;
     		break;
    	 case NEWLINE_ELEM:
     		val = "\\n" + qty;
     		break;
       	 case XML_ELEM:
      		// The quantifier is ignored here. The reluctant "*?" stops at the first matching close
      		// tag; the literal "b" gives "<b[^>]*>(?:\n|.)*?</b>", which adds no group.
      		val = "<" + literalValue + "[^>]*>(?:\\n|.)*?</" + literalValue + ">";
     		break;
    	 case TAB_ELEM:
      		val = "\\t" + qty;
      		break;
 		 default:
 		 	val = "";   
   		}
    	
    	// An empty fragment gets no wrapping. With m_ignoreSpace, lazy "\s*?" surrounds the
    	// fragment and any capture group sits inside it, so a captured "a" gives "\s*?(a)\s*?".
    	if (val.length() > 0)
    	{
    		if (m_ignoreSpace)
   			{
    			if (capture)
    			{ val = "\\s*?(" + val + ")\\s*?"; }
    			else
    			{ val = "\\s*?" + val + "\\s*?"; }
   			}
    		else if (capture)
    		{ val = "(" + val + ")"; }
		}

		// The element type adds the anchor or lookahead. Any type not listed here appends nothing,
		// so such a leaf yields "".
		switch (ex.getSelectedElementType())
		{
 	 	 case BEGINS_WITH_ELEM:
	 		 regex.append("^");
	 		 regex.append(val);
	 		 break;
 	 	 case ENDS_WITH_ELEM:
	 		 regex.append(val);
	 		 regex.append("$");
	 		 break;
	 	 case CONTAINS_ELEM:
	 	 case THEN_CONTAINS_ELEM:
	 	 	regex.append(val);
	 	 	break;
	 	 // The lookahead itself captures nothing, but a captured fragment keeps its inner group:
	 	 // "x" gives "(?!x)", or "(?!(x))" when captured.
	 	 case NOT_FOLLOWED_BY_ELEM:
	 	 	regex.append("(?!" + val + ")");
	 	 	break;
		}

		return regex.toString();
	}
	
	public String validateExpression(String expression, Document doc)
	{
		return null;
	}
	  
}
