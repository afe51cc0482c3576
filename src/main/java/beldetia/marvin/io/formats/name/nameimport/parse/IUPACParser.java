/*
 * Locates, in a tokenized chemical name, the span of tokens that forms the parent structure and
 * turns that span into a Structure object. findMainGroup walks leftward from a given token while
 * tracking bracket depth, then hands off to findMainStructure, findSpecialGroups or
 * findAcidAsMainGroup; each returns an int triple of span start, span end and a type code.
 * getStructure maps that type code to one create method, which reads tokens at fixed positions
 * inside the span, so each finder and its builder must agree on the token layout. Several steps
 * edit lists in place: findMainGroup may replace or insert tokens in the list it walks, and
 * several builders remove tokens from the list they are given. Bracketed sub-parts are parsed
 * recursively through IUPACParserCore.parseTokens.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Atom;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Number;
import beldetia.marvin.io.formats.name.nameimport.lex.data.RingNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SpecialGroup;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.data.AcetateGroup;
import beldetia.marvin.io.formats.name.nameimport.parse.data.AcidGenerator;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Amine;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Annulene;
import beldetia.marvin.io.formats.name.nameimport.parse.data.BenzoFusedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HantzschWidmanSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroAtom;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroChain;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Molecular;
import beldetia.marvin.io.formats.name.nameimport.parse.data.MonoCyclicSpiroSytem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.MultipliedSpiroSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.MultipliedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PhenoIneSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyCane;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyCyclicSpiroSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;
import beldetia.marvin.io.formats.name.nameimport.parse.data.TertChain;
import beldetia.marvin.io.formats.name.nameimport.parse.data.VonBaeyerSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields; the token list passed into each call is the only state, and the static finders
 * talk to the instance method getStructure only through the returned int triple.
 */
public  class IUPACParser {



	/**
	 * Returns {start, end, type}. The first qualifying token met while moving left at bracket
	 * depth zero decides the result, so the rightmost unbracketed candidate wins. Acid and peroxol
	 * groups are jumped over rather than taken.
	 */
	protected static  int [] findMainGroup(ArrayList tokens,int nameTokenPos, Structure mainGroup) {
		// Walking right to left, a closing bracket opens a nesting level and an opening bracket
		// closes it, so tokens are classified only while the count is at most zero, outside any
		// bracketed part lying to their right.
		int openBracketNum = 0;
		int mainStruPos=-1;
		ArrayList leftST = new ArrayList();
		// Closing brackets are inserted at the front, so the last element is the first one met on
		// the walk, the rightmost; findSpecialGroups uses it as the span end of a spiro name.
		ArrayList rightST = new ArrayList();
		int i=nameTokenPos;
		Token token;
		while ( i>-1) { 
			token = (Token)tokens.get(i);
			if (token.getClass() == Separator.class) { //从右向左遍历若遇到括号
				if (  token.getType() == Separator.CLOSE_BRACKET ) { //若遇到右括号则，括号计数加一
					openBracketNum++;
					rightST.add(0,token);
				}
				else if (  token.getType() == Separator.OPEN_BRACKET ) { //若遇到左括号则，括号计数减一
					openBracketNum--;
					leftST.add(token);
				}
				else if  (  token.getType() == Separator.SPACE) { //若遇到化合物符号，且该化合物符号不是离子符号则退出
					if ( nameTokenPos < (tokens.size() - 1)
			  				 && i < tokens.size() - 1)  {
						token = (Token) tokens.get(i+1);
						if ( !token.getName().equals("ion") ) break;
					}
				}
			}
			else { //若不是括号
				// A fused locant list anywhere on the walk, even inside brackets, gives type -1,
				// which getStructure rejects with MolNameFormatException.
				if ( token instanceof LocantList){
					if ( token.getType() == LocantList.FUSED_LOCANTS )
						return new int [] {0,0,-1};
				}
				if ( openBracketNum <=0 ) { //若括号计数小于等于0，则正式进行分析
					// Only remembered here; it is used after the loop if nothing else qualifies,
					// and since later matches lie further left and overwrite it, the leftmost
					// thiol wins.
					if (  token.getName().equals("thiol")             
					  || token.getName().equals("thiole") ) { //若发现含硫基团，则记录位置
						mainStruPos = i;
						
					}
					
					
			      	
					// A Number accepted as parent is first rewritten into a carbon-chain token, so
					// findMainStructure finds a StructureToken at i.
					if ( isParentHydride( token  ,i,tokens  )  ) { //若token可以是母体
						if ( token instanceof Number ) changeNumberToCarbonChain(tokens,i); //将其变为碳链
			      		return findMainStructure(tokens, i , mainGroup); //返回主要结构
			      	}
					else if ( token.getClass() == SpecialGroup.class ) { 
			      		return findSpecialGroups(tokens, i ,rightST); //处理特殊基团
			      	}
					else if (token.getName().endsWith("carbonic acid") &&
							AcidGenerator.structureLength(tokens,i) > 1)  {
						// Reached only when the carbonic acid spans more than one token; a
						// single-token one falls to the next branch and is skipped like any acid.
						return findAcidAsMainGroup(tokens, i);  //处理二碳酸
					}
					else if (  token.getName().endsWith("acid")) {
						// Jumps over the whole acid: with a structure length of 3 at i = 7, i
						// becomes 5 and the i-- below moves to 4, the token left of the acid
						// group.
						i = i - (AcidGenerator.structureLength(tokens,i)- 1); //-1是因为后面有个-1
					}
					
					else if (  token.getName().endsWith("peroxol"))
						i = i - (peroxolLength(tokens,i) - 1); //处理过氧官能团
			         

					else if (isAmidoParent(tokens ,i) )
								return new int [] {i, i,0};
					
				}
			}
		    i--;
		}
		// Fallbacks after the walk, tried in this order: acid at nameTokenPos, multiplied
		// structure, lone ending, then the remembered thiol.
		if ( ((Token)tokens.get(nameTokenPos)).getName().endsWith("acid")) //若输入的token本身是acid
			return findAcidAsMainGroup(tokens,nameTokenPos); //直接作为酸处理
		// The whole list is the span, with tokens.size() as end; createMultipliedStructure strips
		// the multiplier and the outer brackets itself.
		if ( isMultipliedStructure(tokens ) ) //乘积结构
			return new int [] {0, tokens.size() ,17}; //乘积结构
		// A list holding only an ending token maps to type 21, which builds an empty
		// SimpleStructure.
		if ( tokens.size() == 1 &&
				 tokens.get(0) instanceof EndingToken) 
			return new int [] {-1,-1,21}; //只有后缀，返回空结构
		// Inserting two tokens shifts the original thiol token to mainStruPos+2, which is then
		// removed, so one token becomes the pair "thi" (S) and "ol"; createHatzschWidmanSystem has
		// a special case for exactly that two-token span.
		if ( mainStruPos >-1 ) { // thiol及其衍生物类型的名称
			StructureToken st = new StructureToken("thi", "S");
			EndingToken et = new EndingToken("ol", "O.");
			tokens.add(mainStruPos, st); //在mainStruPos处添加结构S
			tokens.add(mainStruPos+1, et); //在mainStruPos+1处添加后缀ol
			tokens.remove(mainStruPos+2);
			return findMainStructure(tokens, mainStruPos, mainGroup);
		}
		else throw new Error("Could not find parent");
	}
	
	/**
	 * Returns how many tokens ending at i form a peroxol group: 0 if token i is not "peroxol", 1
	 * alone, 2 with a thio, seleno or telluro token before it, and 5 when that pair is further
	 * preceded by a Separator and two Atom tokens.
	 */
	private static int peroxolLength(ArrayList tokens,int i) {
	
		int len = 0;
		Token  token, token2,token3,token4;
		if ( i < tokens.size() && ((Token)tokens.get(i)).getName().equals("peroxol")) {
		    len++;
		    token = (i-len > 0) ? (Token) tokens.get(i-len): null;
		    if ( i > 0 && token != null
		    	 && (token.getName().equals("thio")||token.getName().equals("seleno")||token.getName().equals("telluro"))) //thio, seleno, telluro group
		    	len++;
		    token2 = (i-2 > 0) ? (Token) tokens.get(i-2): null;
		    token3 = (i-3 > 0) ? (Token) tokens.get(i-3 ): null;
		    token4 = (i-4 > 0) ? (Token) tokens.get(i-4): null;
		    // The five-token form is checked only after the prefix matched (len == 2); e.g.
		    // peroxol at i = 6 with tokens 2 to 5 being Atom, Atom, Separator, thio gives 5.
		    if ( len == 2 && i > 3 &&
				    token2 instanceof Separator &&
						    token3 instanceof Atom  && token4 instanceof Atom) { // two atoms and a separator before it
		    	len = len + 3;
		    } 
		}
		return len;
	}
	
	/**
	 * True for an "amido" token preceded by a dash and a locant list, as in [LocantList, DASH,
	 * amido]; findMainGroup then takes that single token as a type-0 span.
	 */
	private static boolean isAmidoParent(ArrayList tokens, int pos ) {
		if (pos < 2) return false;
		if (! (tokens.get(pos-1) instanceof Separator) ||
				! (tokens.get(pos-2) instanceof LocantList))  return false;
		Token token = (Token)tokens.get(pos);
		Token prev = (Token)tokens.get(pos-1);
		if ( token.getName().equals("amido") && prev.getType() == Separator.DASH )
			return true;
		return false;
	}

	/**
	 * Accepts [LocantList, Separator, Number, ( ... )] or [Number, ( ... )], where everything
	 * after the Number must be wrapped by one pair of outer brackets.
	 */
	private static boolean isMultipliedStructure(ArrayList tokens ){
		
		boolean hasLocant = false;
		if (  tokens.size() > 2 && tokens.get(0) instanceof LocantList && 
				tokens.get(1) instanceof Separator && 
				tokens.get(2) instanceof Number )
			hasLocant = true; //位次、分隔符后第三个元素是数字
		boolean number = false;
		if (!hasLocant &&  tokens.get(0) instanceof Number) //没有位次时，第一个元素是数字
			number = true;
		if ( !hasLocant && !number) //既没有位次也没有数字时返回false
			return false;
		
		return isBracketed(tokens.subList(hasLocant ? 3 : 1,tokens.size()) );
		
		
	}
	
	/**
	 * The first and last tokens must be brackets that pair with each other; for ( a ) ( b ) the
	 * interior count drops to -1 at the inner ")" and false is returned. The list must be
	 * non-empty, since tokens.get(0) is read first.
	 */
	private static boolean isBracketed ( List tokens) {
		if (  tokens.get(0) instanceof Separator
		      && ((Separator)tokens.get(0)).getType() == Separator.OPEN_BRACKET
		      && tokens.get( tokens.size() -1) instanceof Separator
		      &&  ((Separator) tokens.get(tokens.size() -1 )).getType() == Separator.CLOSE_BRACKET) {
			int bracketCount = 0;
			for (int i =1; i< tokens.size()-1; i++ ) {
				if ( isOpenBracket(tokens.get(i))) bracketCount++;
				else if ( isCloseBracket(tokens.get(i))) bracketCount--;
				if ( bracketCount < 0 )  return false;
			}
			return bracketCount == 0;	

		}
		return false;
	}
	
	private static boolean isOpenBracket ( Object o) {
		return (o instanceof Separator)
			       &&  ((Separator)o).getType() ==  Separator.OPEN_BRACKET;
	}
	private static boolean isCloseBracket ( Object o) {
		return (o instanceof Separator)
			       &&  ((Separator)o).getType() ==  Separator.CLOSE_BRACKET;
	}

	/**
	 * The span starts structureLength-1 tokens before the acid token: length 3 at position 5 gives
	 * {3, 5, 13}. Exactly "carbonic acid" selects type 12, any other name type 13.
	 */
	private static int [] findAcidAsMainGroup(ArrayList tokens, int nameTokenPos) {		
		Token token = (Token)tokens.get(nameTokenPos);
		int end = -1;
	
		int start = nameTokenPos - AcidGenerator.structureLength(tokens, nameTokenPos)+1;
		int type = (token.getName().equals("carbonic acid")) ? 12 : 13;
		return new int [] {start,nameTokenPos,type};
	}
	

	
	/**
	 * Replaces a Number token with a StructureToken of the same name whose value holds one C per
	 * unit of getData(), e.g. 4 gives "CCCC". Does nothing if i is out of range or not a Number.
	 */
	private static void changeNumberToCarbonChain(ArrayList tokens, int i) {
	
		if ( tokens.size() <= i || !(tokens.get(i) instanceof Number)  ) return;
		// A following ending whose data starts with POLY keeps the Number, because
		// findMainStructure reads Number plus polycane suffix as type 16 and createPolyCane casts
		// token 0 to Number.
		if ( tokens.size() > i +1
				 && tokens.get(i+1) instanceof EndingToken  &&
				 ((EndingToken)tokens.get(i+1)).getData().startsWith("POLY")	
			 ) return;
			
		Number number = (Number) tokens.get(i);
		String chain = "";
		for (int f = 0; f < number.getData(); f++) {
			chain = chain + "C";
		}
		StructureToken st = new StructureToken(number.getName(),chain);
	
		// Remove then add at the same index keeps the list size, so positions held by
		// findMainGroup stay valid.
		tokens.remove(i);
		tokens.add(i, st);
	}
	
	/**
	 * Decides whether tk at pos can be the parent: refused before a salt ending (with exceptions)
	 * and for "tert"; any StructureToken is accepted; Numbers by their type and neighbours;
	 * everything else via canBeParentHydride.
	 */
	private static boolean  isParentHydride( Token tk, int pos, ArrayList tokens ) {
		
		Token tokenFwd =  (pos < tokens.size() - 1) ?
				(Token)tokens.get(pos+1) : null;
		Token tokenBefore = (pos > 0) ?
				(Token)tokens.get(pos-1) : null;
		Token token2Before = (pos > 1) ?
    			(Token)tokens.get(pos-2) :null;
		
		// Refused when the next token is a [SALT] ending, the previous token is absent or a
		// non-ending whose name does not end in "o" (or is "hydro"), and there is no "hydrogen"
		// token plus separator right before.
		if (  		
    			tokenFwd != null && tokenFwd instanceof EndingToken
       			 && tokenFwd.getValue().equalsIgnoreCase("[SALT]") &&
       			 (tokenBefore == null ||
       			 (!(tokenBefore instanceof EndingToken)
   						 && (!tokenBefore.getName().endsWith("o") ||
   								 tokenBefore.getName().equals("hydro"))) )
       			 		&& !( token2Before != null && tokenBefore instanceof Separator &&
       			 		 token2Before.getName().equals("hydrogen")) )  //后面跟着[SALT]
    		    return false;
		
		if ( tk.getName().equals("tert") ) // prevent tert Carbon 
			   return false;
		
		if (  tk instanceof StructureToken ) {
			  return true;
		}

			// Exact class test, so Number subclasses skip these rules and go straight to
			// canBeParentHydride.
			if ( tk.getClass() == Number.class ) {
				// A CARBONCHAIN Number always qualifies; a BOTH Number only when followed by a
				// separator and a locant list, or by a Number and an ending.
				if ( tk.getType() == Number.CARBONCHAIN) 
				 return true;
				else if ( tk.getType() == Number.BOTH
						&& pos+2 < tokens.size() )
					if (
						( tokens.get(pos+1) instanceof Separator 
							      && tokens.get(pos+2) instanceof LocantList )
					    || ( tokens.get(pos+1) instanceof Number
		                 && tokens.get(pos+2) instanceof EndingToken )  ) 
							return true;
					
					// For any exact Number not accepted above, a directly following polycane
					// suffix makes it the parent.
					if ( pos < tokens.size() -1 &&  tokens.get(pos+1) instanceof EndingToken) {
						if ( SuffixFactory.isPolyCane(((Token) tokens.get(pos+1)).getName() ) )
							return true; 
					}	
			}
			return canBeParentHydride(tokens, pos);
	}
	
	/**
	 * Accepts an ending token in two cases: a suffix passing suffixCanBeParent, at list start or
	 * right after a closing bracket, whose value has at least one atom; or a [SALT] ending when
	 * the list has two tokens or a closing bracket sits two places before it.
	 */
	private static boolean canBeParentHydride(ArrayList tokens, int pos) { 
		Token tk = (Token) tokens.get(pos);
		if (tk instanceof EndingToken
			&&  suffixCanBeParent((tk).getName()) &&

				 ( pos == 0 || isClosingBracket((Token) tokens.get(pos-1))) &&
				 Util.atomCount(((Token) tokens.get(pos)).getValue()) > 0)
		  return true;
		
		if (tk instanceof EndingToken
				&&  tk.getValue().equalsIgnoreCase("[SALT]") &&
				 (tokens.size() == 2 ||
				 		( pos>1 && isClosingBracket
				   ((Token) tokens.get(pos-2)) ))) 
   				  return true;
		return false;
	}

	/**
	 * Substring tests, so any name containing "amin", "imin", "imid" or "amid" anywhere qualifies,
	 * as do names ending in "acid" or "nitrile".
	 */
	private static boolean suffixCanBeParent(String suffixName) {
		return suffixName.endsWith("acid") || suffixName.indexOf("amin") > -1 ||
		                 suffixName.indexOf("imin") > -1 || suffixName.indexOf("imid") > -1 ||
		                 suffixName.indexOf("amid") > -1 || suffixName.endsWith("nitrile"); 
	}
	
	private static  boolean isClosingBracket (Token token) {
		return token instanceof Separator &&
			token.getType() == Separator.CLOSE_BRACKET; 
		  
	}
	
	 /**
	  * Starts from the hetero chain span, then checks in order: molecular formula (20), annulene
	  * (19), Number with polycane suffix (16), salt ending (0 on the token before it), cyclo or
	  * spiro groups (1, 2), multiplied suffix (15), carbonate (18), carbon chain plus oxy (6),
	  * "ate" names (10), sulfinyl (14), and otherwise ring systems. The first match decides; the
	  * two checks after the chain can still widen the span.
	  */
	 private static int [] findMainStructure(ArrayList tokens, int nameTokenPos, Structure mainGroup) {
		
		int [] res = findHeteroChains(tokens,nameTokenPos);
		int fin = res[0];
		Token tk = (Token) tokens.get(fin);
	    Token fwd = (fin < tokens.size() -1) ? (Token) tokens.get(fin+1) : null;
	    Token before = (fin > 0) ? (Token) tokens.get(fin-1) : null;
	    Token before2 = (fin > 1) ? (Token) tokens.get(fin-2) : null;
	    
	    
	    
		// fin is the span start from findHeteroChains, which may lie left of nameTokenPos; the end
		// res[1] stays nameTokenPos unless a branch changes it.
		if ( before instanceof Separator && before.getType() == Separator.SPACE && before2.getValue().equals("[MOLECULAR]"))    //Molecular formula
    		res = new int [] {fin-2,fin, 20};
        else if (tk.getValue().equals("[ANNULENE]")) {
           	// Four-token span ending at the annulene token; createAnnulene reads its locant from
           	// the second token and throws Error for shorter spans or when that token is not a
           	// LocantList.
           	res = new int [] {fin-3,fin, 19};
        }
        else if ( tk instanceof Number && (fwd != null) &&
			SuffixFactory.isPolyCane(fwd.getName())) 
             res = new int [] {fin, fin+1,16};
		else if ( tk instanceof EndingToken
                  && tk.getValue().equalsIgnoreCase("[SALT]")) //[SALT]
           res = new int [] {fin-1,fin-1,0}; 
		else if (  fin >1 && ((Token) tokens.get(fin-1)).getClass() ==  LocantList.class  //若是locantlist 类型
            	&& ((Token) tokens.get(fin-1)).getType() == LocantList.RING_NUMBERING
		        && ((Token) tokens.get(fin-2)).getClass() ==  SpecialGroup.class) {
        	// Span covers [SpecialGroup, ring-numbering LocantList, structure]; cyclo extends one
        	// more token left, so createVonBaeyerSystem finds the LocantList at index 2.
        	res[0] = res[0]-2;
          SpecialGroup sp = (SpecialGroup) tokens.get(fin-2);
          if (sp.getType() ==  SpecialGroup.CYCLO)  {
        	  res[2] = 1;
        	  res[0] = res[0]-1;
          }          
          else if (sp.getType() ==  SpecialGroup.SPIRO)   {
        	  // Spiro extends left only over a non-carbon-chain Number;
        	  // createMonoCyclicSpiroSystem reads the list at index 1 when the span starts with
        	  // the SpecialGroup and at index 2 when the Number is included.
        	  res[2] = 2;
        	  if (fin >2 
            		 && tokens.get(fin-3) instanceof Number
            		&& ((Token) tokens.get(fin-3)).getType() !=  Number.CARBONCHAIN
            		 )
        		  res[0] = res[0]-1;
        			  
           }          
          if (fin >2 
        		 && tokens.get(fin-1).getClass() == Number.class 
        		 ) 
        		  res[0] = res[0]-1;
        }
	    else if ( fin >0 && ((Token) tokens.get(fin-1)).getClass() ==  SpecialGroup.class ) {
            // A SpecialGroup right before the structure without ring numbering gives a von Baeyer
            // system; a following "ine" token joins the span, and createVonBaeyerSystem marks the
            // system aromatic when the span ends in an EndingToken.
            res[2] = 1;
            res[0] = res[0]-1;
            if (fin < tokens.size()-1 && ((Token) tokens.get(fin+1)).getName().equals("ine")) {
         	   res[1] = res[1] + 1;
            }
	   }
	    else if (  fin < tokens.size()-2
	    		&& (tokens.get(fin+1)) instanceof Number
	    		&& (tokens.get(fin+2)) instanceof EndingToken
	    		&& fin >1
	    		&& (tokens.get(fin-1)) instanceof Separator
	    		&& (tokens.get(fin-2)) instanceof LocantList  )
	    		 {
		    	  // Layout [LocantList, Separator, chain, Number, EndingToken] spans fin-2 to
		    	  // fin+2, matching the fixed indices 0, 2, 3 and 4 read by
		    	  // createCarbonChainWithMultipiledSuffix.
		    	  res[0] = res[0]-2;
		    	  res[1] = res[1]+2;
		    	  res[2] = 15;
	    		 }
	    else if (  (fin > 0)
		           && ((Token) tokens.get(fin)).getName().equals("carbonate")
		           && (tokens.get(fin-1)) instanceof Number
		   )
	  			  {
	    		  // The Number before "carbonate" becomes the count of carbonate units in
	    		  // createPolyCarbonate.
	    		  res[0] =  fin-1;
	    		  res[2] = 18;
	  			  }
       else if (  (fin > 0)
	           && ((Token) tokens.get(fin)).getName().equals("oxy")
	           && Util.isCarbonChain(((Token)tokens.get(fin-1)).getValue())
	   )
       			{
       				// The chain and "oxy" form a type-6 group; the final check below may add a
       				// "tert" token and separator, and createCarbOxyGroup has a separate path when
       				// token 0's value is [TERT].
       				res[0]--;
       				res[2] = 6;
       			} 
 

       else if (  (fin > 0)
  	           && ((Token) tokens.get(fin)).getName().endsWith("ate")
     )            			{
          				// Any name ending in "ate" keeps the current span and uses the acetate
          				// builder, which reads only token 0's value.
          				res[2] = 10;
          			} 
       else if (  (fin > 0)
    	           && ((Token) tokens.get(fin)).getName().equalsIgnoreCase("sulfinyl") 
       )     // ALKANESULFINYL
          			{
          				// Replaces res entirely; it is type 0 on the sulfinyl token alone unless a
          				// carbon chain is found before it.
          				res = findSulfinylGroup(tokens, fin);
          				
          			} 
 
      else if (  fin > -1
    		  	  && tokens.get(fin) instanceof StructureToken    //可能是稠环或杂环，需要进一步判断
    		  	  && res[2] != 5) {
         	
           // Reached only with type 0 from findHeteroChains, so fin still equals nameTokenPos
           // here.
           res = findFusedStructures(tokens, fin);  
      } 
	    // Runs only without a main group. A single non-oxygen hetero atom with a multiplying
	    // Number before it is read as a hetero chain, and the Number is included in the span.
	    if (  mainGroup == null
        && res[0] == res[1]
        && res[2] == 0
        && tokens.get(fin) instanceof StructureToken
        && heteroAtom(((StructureToken) tokens.get(fin)).getValue())
        && fin > 0 
	    && tokens.get(fin-1) instanceof Number
	    && !((StructureToken) tokens.get(fin)).getValue().equals("O")) { // multiplied hetero atom as hetero chain
          		res[2] = 5;
          		res[0]--;
       } 
		// A "tert" token and separator directly before the span are added whatever the type; e.g.
		// start 4 with a separator at 3 and "tert" at 2 becomes start 2.
		if ( res[0]  >1 && tokens.get(res[0] -1) instanceof Separator &&
				((Token) tokens.get(res[0] -2)).getName().equals("tert")) {
			res[0] = res[0] -2;
		}
      return res;
}

	/**
	 * Type 14 covers the chain when the token before sulfinyl is a carbon-chain StructureToken, or
	 * when an EndingToken with an empty value sits between such a chain and sulfinyl; otherwise a
	 * type-0 span on sulfinyl alone.
	 */
	private static int []  findSulfinylGroup(ArrayList tokens, int fin) {
		int [] res = new int [] {fin,fin,0};
        		if (fin > 0 && tokens.get(fin-1) instanceof StructureToken) {
        			if (Util.isCarbonChain(((StructureToken) tokens.get(fin-1)).getValue())) {
        				 res [0]-- ;
        				 res [2] = 14;
        			}
        		} else if (fin > 1 && tokens.get(fin-1) instanceof EndingToken && tokens.get(fin-2) instanceof StructureToken) {
        			EndingToken et = (EndingToken) tokens.get(fin-1);
        			StructureToken chainToken  = (StructureToken) tokens.get(fin-2);
        			if (et.getValue().equals("") && Util.isCarbonChain(chainToken.getValue())) {
            			 res [0] = res [0] -2;
    				     res [2] = 14;
        			}
        		}
        	
		return res;
	}

	/**
	 * Classifies the StructureToken at fin by checking in order: marker text in its value (type 0,
	 * possibly with leading locants), hetero anthrene (7), pheno components (8), benzo-fused (9)
	 * and Hantzsch-Widman (11). With no match it stays type 0, widened only for an amine with a
	 * Number before it.
	 */
	private static int [] findFusedStructures(ArrayList tokens, int fin) {
		int [] res = new int [] {fin,fin,0};
      	StructureToken tk = ((StructureToken) tokens.get(fin));
      	// A name containing "amin" and not ending in "o", with a Number before it, takes the
      	// Number into the span, which createSimpleStructure's two-token case turns into an Amine
      	// with that count.
      	if (  isAmineGroup(tokens, fin)
      		 && fin  > 0 
      		 &&  !(tk.getName().endsWith("o")) 
      	     && tokens.get(fin-1) instanceof Number )    // [1] amin
      		 res[0] -- ; 
      	int d = 0;
      	if (  isRingSystemWithHeteroAtom(tokens, fin)
         ||  isRingSystemWithdoubleBond(tokens,fin )
         ||  isRingSystemWithSubstituent(tokens,fin )
         ) {  
      			// d marks a leading simple locant list joined by a separator; with it the span
      			// starts two tokens left, otherwise exactly at fin, and in both cases res[0] is
      			// set anew.
      			if ( fin  > 1 && tokens.get(fin-1) instanceof Separator
      				   && tokens.get(fin-2) instanceof LocantList)
      			 if ( ((LocantList )tokens.get(fin-2)).getLocant(0) instanceof SimpleLocant)
      				 d = 1; // Locant
      			 if ( d == 1)
      				 res[0] = fin -2 ; 
      			 else res[0] = fin;
         		res[2] = 0;
        } 
         
         else if (  isAnthrene(tk.getName()) && fin > 0) {
        	 // A hetero-atom StructureToken before an anthrene name gives type 7;
        	 // createHeteranthreneSystem builds only when the span is exactly those two tokens.
        	 Token previous = ((Token) tokens.get(fin-1));
        	 if (previous instanceof StructureToken
        	     && Util.heteroAtom(previous.getValue())   ) {
        	     	res [2] = 7;  
        	     	res [0]  = fin -1;
        	 	}
         }           	
         else if ( (d = isPhenoIneComponent(tokens,fin)) > 0) {    //Phen
             // The span runs d tokens left of fin and one token right, clamped to the last index
             // when fin is last.
             res[2] = 8; // Phenine component
             res[0] =  fin-d ;
             res[1] =  Math.min(fin+1,tokens.size()-1);
         }  
       	
         else if ( (d = isBenzoFusedComponent(tokens,fin)) > 0) {
              // The token after fin joins the span unless it is a Separator, so the ring-size
              // ending is included when present.
              res[2] = 9;  // Benzo fused component
              res[0] = fin-d ;
        	  if (fin <tokens.size()-1 && !(tokens.get(fin+1) instanceof Separator) ) {
        		  res [1 ] = fin+1;
            	  }
          }
         else if ( (d = isHantzschWidmanSystem(tokens,fin)) > -1) {
              // The span ends at fin+1, the ending isHantzschWidmanSystem required, and starts d
              // tokens left of fin.
              res[2] = 11; 
              res[0] = ( fin-d);
              res[1] = (fin+1);
          }       
		
		return res;
	} 
       	
	/**
	 * Each ring-marker check looks for a tag inside the token value at an index above 0, so a tag
	 * at the very start does not count.
	 */
	private static boolean isRingSystemWithdoubleBond(ArrayList tokens, int i) {
		if (  i< 0 || !(tokens.get(i) instanceof StructureToken))
			return false;
		String r = ((StructureToken) tokens.get(i)).getValue();
		if (	r.indexOf("DoubleBond") > 0) 
			return true;
		return false;
	}

	/**
	 * Tests the name, not the value, for "amin".
	 */
	private static boolean isAmineGroup(ArrayList tokens, int i) {
		if (  i< 0 || !(tokens.get(i) instanceof StructureToken))
			return false;
		String r = ((StructureToken) tokens.get(i)).getName();
		if (	r.indexOf("amin") > -1) 
			return true;
		return false;
	}


	private static boolean isRingSystemWithHeteroAtom(ArrayList tokens, int i) {
		if (  i< 0 || !(tokens.get(i) instanceof StructureToken))
			return false;
		String r = ((StructureToken) tokens.get(i)).getValue();
		if (	r.indexOf("AtomsToReplace") > 0) 
			return true;
		return false;
	} 
	private static boolean isRingSystemWithSubstituent(ArrayList tokens, int i) {
		if (  i< 0 || !(tokens.get(i) instanceof StructureToken))
			return false;
		String r = ((StructureToken) tokens.get(i)).getValue();
		if (	r.indexOf("Substituent") > 0) 
			return true;
		return false;
	}

	/**
	 * Returns how many tokens left of i belong to the system, or -1. Token i must be a hetero-atom
	 * StructureToken not ending in "an", followed by an ending with a valid ring type. Example
	 * [LocantList, DASH, non-chain Number, X, Y, ending] with i = 4: the walk counts Y, X and the
	 * Number (distance 3), the locant list adds 2, and 4 is returned, so the span starts at 0.
	 */
	private static int isHantzschWidmanSystem(ArrayList tokens, int i) {
		if (  i< 0 )
			return -1;
		Token tk = (Token) tokens.get(i);
		Token fwd = (i < tokens.size()-1) ? (Token) tokens.get(i+1) : null;
		boolean valid = (tk instanceof StructureToken)
				&& Util.heteroAtom( tk.getValue() ) 
		         && !tk.getName().endsWith("an");
		valid = valid && fwd instanceof EndingToken && isHantzschWidmanSuffix((EndingToken) fwd);
		if ( valid )
			valid = ((EndingToken) fwd).equalsName("ane") && !isVIAAtom(tk.getValue()) ? false : true;
		if (! valid) return -1; 
		int distance =0;
		Token cur = tk;
			
		// walk left over hetero atoms and their multiplying numbers
		while ( i - distance > -1
			     && ( cur instanceof StructureToken 
			     && heteroAtom(cur.getValue())
				 && !cur.getName().endsWith("oxy")
			     || cur instanceof Number && cur.getType() != Number.CARBONCHAIN))  {
			distance++;  
			if (i - distance > -1)
				cur = (Token) tokens.get(i - distance);
		}
			    
		// A preceding locant list whose first locant is not a StereoNumber adds 2, covering the
		// token after the list and the list itself; when that token is a closing bracket, one
		// further token left of the list is covered too.
		if (i - distance > 0
			     && tokens.get(i-distance-1) instanceof LocantList 
			     && !(((LocantList) tokens.get(i-distance-1)).getLocant(0) 
			    		     instanceof StereoNumber)) { 
			if (tokens.get(i-distance) instanceof Separator 
					&& ((Token)tokens.get(i-distance)).getType() == Separator.CLOSE_BRACKET) 
				distance++;
			distance += 2;
		}
		// distance counts token i itself, hence the -1.
		return distance - 1;
		
	}
	/**
	 * Drops one trailing "|" before the Util check, so "X|" and "X" are judged alike.
	 */
	private  static boolean heteroAtom(String s) {
		if (s.endsWith("|") ) s = s.substring(0,s.length()-1);
		return Util.heteroAtom(s) ;
	}
	
	
	/**
	 * Valid only when getRingType returns non-negative values in both of its first two slots.
	 */
	private static boolean isHantzschWidmanSuffix(EndingToken et) {
		int [] r = HantzschWidmanSystem.getRingType(et);
		return  r [0] > -1 && r[1] > -1;
	}
	/**
	 * Returns how many tokens left of i form a benzo-fused name, or -1. Example [benzo, Number, X,
	 * ine] with i = 2: the loop accepts the non-chain Number at 1, stops at benzo at 0, and 2 is
	 * returned. Benzo directly before i also counts without a ring ending, unless a SpecialGroup
	 * follows i.
	 */
	private static int isBenzoFusedComponent(ArrayList tokens, int i) {
		if (  i<= 0  )
			return -1;
		boolean valid = false;
		int distance =-1;
		boolean heteroEnding = Util.heteroAtom((( Token) tokens.get(i)).getValue()) && 
				i < tokens.size()-1 && (isIne(((Token) tokens.get(i+1)).getName())||
						isOle(((Token) tokens.get(i+1)).getName()) ||
						isEpine(((Token) tokens.get(i+1)).getName())
				); // X-in (X-ole) (X-epin)
		int j =i-1;
		
		// Runs only for a hetero atom before an in/ine, ol/ole or epin/epine ending; once a token
		// is rejected, valid is false and the next test ends the loop, so found stays false.
		for (; heteroEnding && j >-1 && (valid || j == i-1) && !isBenzo(((Token) tokens.get(j)).getName());  j--) {
			valid = tokens.get(j) instanceof StructureToken 
			     && Util.heteroAtom(((Token) tokens.get(j)).getValue())
			|| tokens.get(j) instanceof Number && ((Token) tokens.get(j)).getType() != Number.CARBONCHAIN;
		}
		
		boolean found = valid && j > -1
				|| j == i-1 && j > -1 && isBenzo(((Token) tokens.get(j)).getName())
				 && (i == tokens.size()-1 || !((tokens.get(i+1)) instanceof SpecialGroup)  );
		// A locant list two places left of the benzo token moves the start onto it, and onto the
		// opening bracket when the list is enclosed in brackets.
		if (found && j  >1 && tokens.get(j-2) instanceof LocantList) {
			 j -=2;
			  if ( j >0   && tokens.get(j+1) instanceof Separator &&
	  				   tokens.get(j-1) instanceof Separator &&
	  				  ((Token) tokens.get(j+1)).getType() == Separator.CLOSE_BRACKET &&
	  				 ((Token) tokens.get(j-1)).getType() == Separator.OPEN_BRACKET )
		j--;
		}
		if (found)
			 distance = i-j;
		return distance;
	}
	/**
	 * Returns 1 for [phenox or phenars, X] and 2 for [pheno, non-chain Number, X] or [pheno,
	 * hetero atom, X], where X is token i qualifying as ine below; otherwise -1.
	 */
	private static int isPhenoIneComponent(ArrayList tokens, int i) {
		if (  i<= 0  )
			return -1;
		int distance =-1;
		// Precedence makes this (hetero atom followed by in/ine) or name ending "ine" or "in", so
		// the last two need no hetero atom.
		boolean ine = (Util.heteroAtom(((Token) tokens.get(i)).getValue()) && 
				i < tokens.size()-1 && isIne(((Token) tokens.get(i+1)).getName())
				|| 	( (Token) tokens.get(i)).getName().endsWith("ine")||
					( (Token) tokens.get(i)).getName().endsWith("in")); // X-in
		
		boolean phenox = i > 0 && ine && 
					(isPhenox(((Token) tokens.get(i-1)).getName()) ||
	 				isPhenArs(((Token) tokens.get(i-1)).getName())) ; //phenX
		boolean indPheno = i > 1 && ine && !phenox
					 && tokens.get(i-1) instanceof Number
					 && ((Token) tokens.get(i-1)).getType() !=  Number.CARBONCHAIN 
					 && (( Token ) tokens.get(i-2)).getName().equalsIgnoreCase("pheno");
		boolean hetPheno = i > 1 && ine && !phenox && !indPheno
					 && Util.heteroAtom(((Token) tokens.get(i-1)).getValue())
					 && (( Token ) tokens.get(i-2)).getName().equalsIgnoreCase("pheno"); //heteroPheno
		
		if ( phenox) distance = 1;
		if (indPheno || hetPheno) distance = 2;

		return distance;
		

	}
	/**
	 * Each of these name tests compares case-insensitively against exactly two spellings.
	 */
	private static boolean isAnthrene(String s) {
		return s.equalsIgnoreCase("anthren") || s.equalsIgnoreCase("anthrene");
	}
	private static boolean isIne(String s) {
		return s.equalsIgnoreCase("in") || s.equalsIgnoreCase("ine");
	}

	private static boolean isPhenox(String s) {
		return s.equalsIgnoreCase("phenox") || s.equalsIgnoreCase("phenoxa");
	}
	
	private static boolean isPhenArs(String s) {
		return s.equalsIgnoreCase("phenars") || s.equalsIgnoreCase("phenarsa");
	}
	private static boolean isBenzo(String s) {
		return s.equalsIgnoreCase("benzo") || s.equalsIgnoreCase("benz");
	}
	private static boolean isOle(String s) {
		return s.equalsIgnoreCase("ol") || s.equalsIgnoreCase("ole");
	}	
	private static boolean isEpine(String s) {
		return s.equalsIgnoreCase("epin") || s.equalsIgnoreCase("epine");
	}


	/**
	 * Returns {start, fin, type} with type 5 when the tokens ending at fin form a hetero chain,
	 * else {fin, fin, 0}. Case one is two hetero-atom StructureTokens in a row before an "ane" or
	 * non-Hantzsch-Widman ending; case two is a Number before a hetero atom under similar
	 * conditions. A Number before a type-5 chain is always pulled in.
	 */
	private static int [] findHeteroChains(ArrayList tokens,  int fin) {
		int [] res = new int [] {fin,fin,0};
		Token tk = (Token) tokens.get(fin);
		
		if ( fin  > 0 
			&& tk.getClass() == StructureToken.class
			&& Util.heteroAtom(tk.getValue()) 
			&& canBeHeteroChainAtom(tk.toString())
	        &&  ((Token) tokens.get(fin-1)).getClass() == StructureToken.class
	        && Util.heteroAtom(((Token) tokens.get(fin-1)).getValue()) // previous token is a hetero atom too
	        && canBeHeteroChainAtom(((Token) tokens.get(fin-1)).toString())
		    && fin < tokens.size() - 1
		    && ((Token) tokens.get(fin+1)).getClass() == EndingToken.class
		    && ( (( EndingToken ) tokens.get(fin+1)).equalsName("ane") ||
		    		 !isHantzschWidmanSuffix(( EndingToken ) tokens.get(fin+1)) ) // not a Hantzsch-Widman ending
			) {
				fin -=1;
	  			res[2] = 5; // heteroChain type
	  		}
		
	  		Token tkFin, tkBef;
	  		tkFin = (Token) tokens.get(fin);
	  		// Tested on the possibly shifted fin, so after case one it looks at the left atom of
	  		// the pair; res[2] > 0 lets an established chain pass the ending test.
	  		if ( fin  > 0 
				&& tkFin.getClass() == StructureToken.class
				&& (tokens.get(fin-1)).getClass() ==  Number.class
			    && (  (fin < tokens.size() - 1 &&
		    		((Token) tokens.get(fin+1)).getClass() == EndingToken.class
		    		&& ( (( EndingToken ) tokens.get(fin+1)).equalsName("ane") ||
		    		 !isHantzschWidmanSuffix(( EndingToken ) tokens.get(fin+1)) ) ) // not a Hantzsch-Widman ending
					||  res[2] > 0  || tkFin.getName().endsWith("ane") || tkFin.getName().endsWith("an"))
		 				&&  Util.heteroAtom(tkFin.getValue()) //  first  atom is a heteroAtom
		 		&& canBeHeteroChainAtom(tkFin.toString())
		 		&& (!isVIAAtom((tkFin).getValue())||
	  				tkFin.getName().endsWith("an") || tkFin.getName().endsWith("ane"))  // not a single group VI atom
		   ) {
		  			fin--;
		  			int p = 0;
		  			// After fin-- the Number sits at fin; a dash and a locant list with more than
		  			// one locant before it restore fin and leave the type unchanged.
		  			if (fin >1 
		  				&& (( tkBef = ((Token) tokens.get(fin-1))) instanceof Separator) 
		  				&& tkBef.getType() == Separator.DASH 
						&& ((tkBef = (Token) tokens.get(fin-2) )
		  					     instanceof LocantList)
		  				&& ((LocantList) tkBef).size() > 1 )
		  				p = 1; // LOCANT also present
		  			if ( p == 1 )
		  				fin++;
		  			else
		  				res[2] = 5;
		  	}
		  	// E.g. type 5 with start 5 and a Number at 4 gives start 4; createHeteroChain reads
		  	// that Number as the fold.
		  	if (res[2] == 5
		    		&& fin > 0
		    		&& tokens.get(fin-1) instanceof Number
		    		) {
		    	fin--;
		    }
		    res[0] = fin;
		    return res;
	  	
	}
	
	
	

	/**
	 * Receives the token's toString(), not its value; rejects strings ending in "oxy" or "a",
	 * containing "amin", or starting with any listed prefix.
	 */
	private static boolean canBeHeteroChainAtom(String s) {
		return !s.endsWith("oxy")  && !s.endsWith("a") &&
			s.indexOf("amin") <0 
			&& !s.startsWith("oxidan") 
			&& !s.startsWith("plumb")
			&& !s.startsWith("oxido")
			&& !s.startsWith("bor")
	        && !s.startsWith("chlor")
	        && !s.startsWith("iod")
	        && !s.startsWith("fluor")
	        && !s.startsWith("astat");
		
	}
	/**
	 * One atom by Util.atomCount whose text contains O, S, Se, Te, Po or N; "Si", "Sm" and "Sb"
	 * are excluded because they would match the S pattern.
	 */
	private static boolean isVIAAtom(String s)  {
		return Util.atomCount(s) == 1 &&
	         s.matches("^.*(O|S|Se|Te|Po|N).*$") && 
	         	!s.matches("^.*(Si|Sm|Sb).*$");
	}

	/**
	 * Only spiro groups are handled; any other special group, or a spiro with no closing bracket
	 * seen or no separator after it (or after its Number), gives type -1. Type 3 starts at the
	 * spiro token or a non-chain Number before it; type 4 starts at a locant list two or three
	 * tokens left and steps past the Number after spiro. The end is the rightmost closing bracket
	 * seen by findMainGroup.
	 */
	private static int [] findSpecialGroups(ArrayList tokens,int i, ArrayList rightST) {
		int [] res = new int [3];
		res[0]=i;
		if ( ((SpecialGroup) tokens.get(i)).getType() ==  SpecialGroup.SPIRO) {
			if ( i > 0
				&& ((Token) tokens.get(i-1)).getType() != Number.CARBONCHAIN
				&& tokens.get(i-1) instanceof Number
				&& tokens.get(i+1) instanceof Separator )
		           { res[0]--;
		             res[2] = 3;
		             }
		    else if (i > 1
		    	&& tokens.get(i-1) instanceof Separator 
		    	&& tokens.get(i-2) instanceof LocantList
		    	&& tokens.get(i+1) instanceof Number
		    	&& ((Token) tokens.get(i+1)).getType() != Number.CARBONCHAIN
		    	) {
		             res[0] -= 2;
		             res[2] = 4;
		             i++;
		             }  
		 
		    else if (i > 2
		    	&& tokens.get(i-2) instanceof Separator 
		    	&& tokens.get(i-3) instanceof LocantList
			    && tokens.get(i+1) instanceof Number
	            && ((Token) tokens.get(i+1)).getType() != Number.CARBONCHAIN
			    ){
		    	res[0] -= 3;
	            res[2] = 4;
	            i++;
	            }  
		    else  res[2] = 3;
			if ( rightST.isEmpty() || tokens.get(i+1).getClass() != Separator.class)
 		    	res[2] = -1;
			else res[1] = tokens.indexOf(rightST.get(rightST.size()-1));
		} else res[2] = -1;
		return res;
	}

	/**
	 * Dispatches a span to one builder by type code; -1 throws MolNameFormatException and codes
	 * without a case return null. Builders index the list by position, so the span must have the
	 * layout its finder checked.
	 */
	protected Structure getStructure(List tokens,int  type) {
		switch (type) {
		case -1:
			throw new MolNameFormatException("Name is not supported yet.");
		case 20:
			return createMolecularStructure(tokens);			
		case 21:
			return createDummyStructure(tokens);			
		case 19:
			return createAnnulene(tokens);			
		case 0:	
			return createSimpleStructure(tokens);
		case 1:
			return createVonBaeyerSystem(tokens);	
		case 2:
			return createMonoCyclicSpiroSystem(tokens);       
		case 3:
			return createPolyCyclicSpiroSystem(tokens);   
		case 4:
			return createMultipliedSpiroSystem(tokens); 
		case 5:
			return createHeteroChain(tokens);
		case 6:
			return createCarbOxyGroup(tokens); 
		case 8:
			return createPhenoIneSystem(tokens);
		case 7:
			return createHeteranthreneSystem(tokens);
		case 9:
			return createBenzoFusedSystem(tokens);
		case 10:
			return createAcetateGroup(tokens);
		case 11:
			return createHatzschWidmanSystem(tokens);
		case 12:
			return createPolyCarbonicAcidGroup(tokens);
		case 13:
			return createAcidGroup(tokens);
		case 14:
			return  createSulfinylGroup(tokens);
		case 15:
			return createCarbonChainWithMultipiledSuffix(tokens);
		case 16:
			return createPolyCane(tokens);
		case 17:
			return createMultipliedStructure(tokens);
		case 18:
			return createPolyCarbonate(tokens);
		}
		return null;
}

	/**
	 * Type 21, a name made only of an ending, gets an empty placeholder structure.
	 */
	private Structure createDummyStructure(List tokens) {
		return new SimpleStructure("","");
	}
	
	/**
	 * The span is [[MOLECULAR], space, structure]; only the third token is built, then wrapped in
	 * Molecular.
	 */
	private Structure createMolecularStructure(List tokens) {
		Structure  s = createSimpleStructure(tokens.subList(2, 3));
		return new Molecular(s);
	}
	/**
	 * Throws Error rather than MolNameFormatException for spans under four tokens or without a
	 * LocantList at index 1.
	 */
	private Structure createAnnulene(List tokens) {
		if ( tokens.size() <4 || !(tokens.get(1) instanceof LocantList)) 
			throw new Error("Name is not supported yet.");
		LocantList ll = (LocantList) tokens.get(1);
		Locant l = ll.getLocant(0);
		return new Annulene(l.getValue());
	}
	/**
	 * With count 2 the loop gives "[C:1](=O)O[C:2](=O)O", the last O is cut, the ends get "[O-:3]"
	 * and "[O-:4]", "{SpaceAttach: 3 4}" is appended, and the name is "2carbonate".
	 */
	private Structure createPolyCarbonate(List tokens) {
		int len = ((Number) tokens.get(0)).getData();
		int off = 0;
		String s = "[C:" + (++off) + "](=O)O";
		for (int f = 0; f<len-1;f++)
		    s = s + "[C:" + (++off) + "](=O)O" ; 
	
		s = s.substring(0, s.length()-1);
		s = "[O-:" + (++off) + "]"+s+"[O-:" + (++off) + "]";
		s = s + ("{SpaceAttach: " +  (off-1) +" " + (off) + "}");
		return new SimpleStructure(s,len+"carbonate");
	}
	
	/**
	 * Removes the locant list and its separator, then the Number and the opening bracket, from the
	 * given list, drops the closing bracket and parses the inside recursively; any Exception
	 * becomes MolNameFormatException.
	 */
	private Structure createMultipliedStructure(List tokens) {
	
		
		try {
			LocantList locants = null;
			if ( tokens.get(0) instanceof LocantList ) {
				locants = (LocantList) tokens.get(0);
				tokens.remove(0);
				tokens.remove(0);
			}
			Number n = (Number) tokens.get(0);
			tokens.remove(0);
			tokens.remove(0);

			ArrayList list = new ArrayList();
			list.addAll(tokens.subList(0, tokens.size()-1));
	
			Structure s = IUPACParserCore.parseTokens(list);
	
			return new MultipliedSystem(n.getData(),s,locants);
		} catch ( Exception e) { throw new MolNameFormatException("Not Supperted yet.");}
	}
	
	/**
	 * Aromatic only when the ending's data is exactly "POLY=".
	 */
	private Structure createPolyCane(List tokens) {
		int n = ((Number) tokens.get(0)).getData();
		boolean aromatic = ((EndingToken) tokens.get(1)).getData().equals("POLY=");
		return new PolyCane(n,aromatic);
	}
	
	/**
	 * Positions 0, 2, 3 and 4 hold the locants, chain, multiplicity and ending, the layout
	 * findMainStructure types as 15; the ending's value goes with the locants and multiplicity to
	 * SuffixFactory.createSuffix.
	 */
	private Structure createCarbonChainWithMultipiledSuffix(List tokens) {
		
			String value = ((Token) tokens.get(2)).getValue();
			String name =  ((Token) tokens.get(2)).getName();
			SimpleStructure s = new SimpleStructure(value, name);
			LocantList list = (LocantList) tokens.get(0);
			int multiplicity = ((Number) tokens.get(3)).getData();
			EndingToken et =  (EndingToken)tokens.get(4) ;
			s.addSuffix(SuffixFactory.createSuffix(
					et.getValue(),list,multiplicity,0));
		return s;
	}	

	/**
	 * Appends S=O to the chain value and builds a label list that counts the chain positions down
	 * to 1 and then numbers the two added atoms.
	 */
	private Structure createSulfinylGroup(List tokens) {
		String v = ((Token) tokens.get(0)).getValue(); 
		String m = "S=O";
		String n =  ((Token) tokens.get(0)).getName() + "sulfinyl";
		m = v + m;
		// For a chain value of length 2: atomCount=4, the label string is "|$2;1;3;4$|", and "yl"
		// attaches at 3.
		String atomMap = "|$";
		int atomCount = v.length()+2;
		for (int g = atomCount-2; g > 0; g--) {
			atomMap = atomMap + g + ";";			
		}
		atomMap = atomMap + (atomCount-1) + ";" + (atomCount)+"$|";

	
		// replaceAll takes a regex; every "2}" in the joined value is rewritten to atomCount
		// followed by "}".
		String h = (m.replaceAll("2}", atomCount+"}"));
		SimpleStructure s =  new SimpleStructure(h  + " " + atomMap, n,  SimpleStructure.SULFINYL);
		Util.addSuffix(s, "yl", "|", atomCount-1);
		return s;
	}
	/**
	 * Works on a copy of the span with the acid token last, so AcidGenerator does not act on the
	 * given list.
	 */
	private Structure createPolyCarbonicAcidGroup(List tokens) {
		
	    ArrayList list = new ArrayList();
	    list.addAll(tokens);
		String v = AcidGenerator.createPolyCarbonicAcid(list, list.size()-1, new ArrayList());
		return new SimpleStructure(v, "acid");
	}
	/**
	 * Same as above for type 13, through createAcid.
	 */
	private Structure createAcidGroup(List tokens) {
	
		ArrayList list = new ArrayList();
		list.addAll(tokens);
		String v = AcidGenerator.createAcid(list, list.size()-1, new ArrayList());
		return new SimpleStructure(v, "acid");
	}

	
	
	/**
	 * Builds the ring from the hetero atoms before the final ending. Each StructureToken is added
	 * fold times, fold coming from a Number just before it and reset to 1 after use. Without a
	 * locant list atoms get 1, 2, ...; with one they take its locants in order. E.g. [Number 2, X,
	 * ending] gives two X atoms with locants 1 and 2.
	 */
	private Structure createHatzschWidmanSystem(List tokens) {
	
		ArrayList chain = new ArrayList(); 
		int off = 0;
		int fin = 0;
		// The "thi" and "ol" pair that findMainGroup inserts for thiol names yields a plain S
		// structure.
		if ( tokens.size() == 2 && ((Token)tokens.get(0)).getName().equals("thi") &&
				((Token)tokens.get(1)).getName().equals("ol") )
			return new SimpleStructure("S","thiol");
		
		int[] res = HantzschWidmanSystem.getRingType((EndingToken) tokens.get(tokens.size()-1));
		// hasHydrogen is true when the second value from getRingType is below 1.
		boolean hasHydrogen = res[1] < 1;
		Token tk;
		LocantList locantList = null;
		// Removing here changes the list the caller passed in.
		if ( tokens.get(0) instanceof Separator)
			tokens.remove(0);
		// off = 2 makes the loop skip the locant list and the separator after it.
		if ( tokens.get(0) instanceof LocantList) {
			locantList = (LocantList) tokens.get(0);
			off = 2;
		}
        int fold = 1;
		for (int f = off; f < tokens.size() - 1; f++) {
			tk = (Token) tokens.get(f);	
			
			if ( tk instanceof Number  )
				fold = ((Number) tk).getData();
		    else if (tk instanceof StructureToken   ) {
		    	String s = tk.getValue();
		    	if (s.endsWith("|"))
		    		s = s.substring(0,s.length()-1);
		    	for (int g=0; g< fold; g++) {
		    		SimpleStructure st = new SimpleStructure(s,"");
			    	if (locantList == null) {
			    		st.addLocant(new SimpleLocant(++fin,0));
			    	} else {
			    		st.addLocant(locantList.getLocant(fin++));
			    	}
			    	chain.add(st);
		       }
		    	fold = 1;
			}			
		}
		
		
			if ( locantList == null &&  chain.size() == 2 ) {
				((Structure) chain.get(1)).setLocantInParent(3);
			}
		
		return new HantzschWidmanSystem(res[0] ,chain, hasHydrogen);
	}	
	
	/**
	 * Uses only token 0's value; other span tokens are ignored.
	 */
	private Structure createAcetateGroup(List tokens) {
		String v = ((Token) tokens.get(0)).getValue();
		return new AcetateGroup(v);
	}
  
	/**
	 * Works on a copy. Each loop pass consumes, in order, an optional benzo token, an optional
	 * Number as fold, an optional StructureToken added fold times as HeteroAtom, and an optional
	 * ending setting ring size 6 (in/ine), 5 (ol/ole) or 7 (epin/epine); ringSize stays -1 with no
	 * such ending.
	 */
	private Structure createBenzoFusedSystem(List tokens) {
		
		ArrayList remaining = new ArrayList();
		remaining.addAll(tokens);
		int ringSize = -1;
		ArrayList chain = new ArrayList();  
		if (remaining.get(0) instanceof Separator) {
			remaining.remove( 0);
		}
		LocantList locantList;
		if (remaining.get(0) instanceof LocantList) {
			locantList = (LocantList) remaining.get(0);
			// Removes the locant list and the token right after it.
			remaining.remove(0); 
			remaining.remove( 0); 
		} else {
			locantList = new LocantList();
			locantList.tryAddLocants("1,2", new ArrayList()); //default locants 1,2 if no locants were provided
		}
        int fold = 1;
		while (! remaining.isEmpty()) {
			if (isBenzo(((Token) remaining.get(0)).getName())) {
				remaining.remove( 0); 
			}
			if ( !remaining.isEmpty() && remaining.get(0) instanceof Number) {
			
				fold = ((Number) remaining.get(0)).getData();
				remaining.remove( 0); 
			}
			
			if ( !remaining.isEmpty() && remaining.get(0) instanceof StructureToken) {
	    		for (int g=0; g< fold; g++) {
			    	chain.add(new HeteroAtom(((Token) remaining.get(0)).getValue()));
		     }
	    		fold = 1;
	    		remaining.remove( 0); 
			}			
			if ( !remaining.isEmpty() && remaining.get(0) instanceof EndingToken) {
				EndingToken ending =(EndingToken) remaining.get(0);
				if ( isIne(ending.getName())) 
					ringSize = 6;
				else if  ( isOle(ending.getName()))
					ringSize = 5; 
				else if  ( isEpine(ending.getName()))
					ringSize = 7; 
				remaining.remove( 0); 
			}
		}
		return new BenzoFusedSystem(ringSize,chain,locantList );
	}
	
 
	/**
	 * Token 0 gives the first atom for phenox (O) or phenars ([AsH3]). [pheno, Number, X, ine]
	 * gives X twice, ha2 cloned from ha1; [pheno, Y, X, ine] gives Y then X; [phenox, X, ine]
	 * gives O then X. A one-token span returns null.
	 */
	private Structure createPhenoIneSystem(List tokens) {
		String atom;
		int fold;
		int index = 0;
		HeteroAtom ha1 = null ;
		HeteroAtom ha2 = null ;
		PhenoIneSystem s = null;
		
		Token tk = (Token) tokens.get(index++) ;
		String name = tk.getName();
		if (isPhenox(name)) {
			atom = "O";
			ha1 = new HeteroAtom(atom);
		} else if (isPhenArs(name)) {
			atom = "[AsH3]";
			ha1 = new HeteroAtom(atom);
		}
		if (index < tokens.size() ) {
	         fold = 0;
			// Only the presence of the Number counts, not its value.
			if ( tokens.get(index ) instanceof Number) {
				fold = 1;
				index++;
			}
			if ( tokens.get(index ) instanceof StructureToken) {
				if ( ha1 == null) {
					ha1 = new HeteroAtom(((Token) tokens.get(index++)).getValue());
				} else {
					ha2 = new HeteroAtom(((Token) tokens.get(index++)).getValue());
				}
				   if ( fold == 1 &&  ha2 == null) {
					   ha2 = (HeteroAtom) ha1.cloneStructure();
				   } else if (  ha2 == null  && Util.heteroAtom(((Token) tokens.get(index)).getValue())
				    		) {
					   ha2 = new HeteroAtom(((Token) tokens.get(index++)).getValue()); 
				   }
			}
			s = new PhenoIneSystem(ha1,ha2);
		}
		return s;
	}
	
	/**
	 * Builds only from exactly [hetero atom, anthrene name]; any other span returns null.
	 */
	private Structure createHeteranthreneSystem(List tokens) {
		PhenoIneSystem s = null;
		String atom;
		if ( tokens.size() == 2 && isAnthrene( ((Token) tokens.get(1)).getName())) {
			atom = ((Token) tokens.get(0)).getValue();
			HeteroAtom ha1 = new HeteroAtom(atom) ;
			s = new PhenoIneSystem(ha1);
		}
		return s;
	}
	
	/**
	 * With [TERT] first, token 2 is the chain, attached to an O as a TertChain substituent.
	 * Otherwise the two values are joined; for a three-character result the labels are "|$2;1;3$|"
	 * and "yl" attaches at 3, the last atom.
	 */
	private Structure createCarbOxyGroup(List tokens) {
		if ( ((Token) tokens.get(0)).getValue().equals("[TERT]")) {
			String value = ((Token) tokens.get(2)).getValue();
			String name =  ((Token) tokens.get(2)).getName();
			TertChain tc = new TertChain(value, name);
			Structure s = (new SimpleStructure("O", "oxy"));
			s.addSubstituent(tc);
			return s;
		}
		
			String v = ((Token) tokens.get(0)).getValue() + 	((Token) tokens.get(1)).getValue();
			String n =  ((Token) tokens.get(0)).getName() + 	((Token) tokens.get(1)).getName();
			String atomMap = "|$";
			int atomCount = v.length();
			for (int g = atomCount-1; g > 0; g--) {
				atomMap = atomMap + g + ";";			
			}
			atomMap = atomMap + (atomCount)+"$|"; 
			SimpleStructure s =  new SimpleStructure(v + " " + atomMap, n,  SimpleStructure.CARBOXY);
			Util.addSuffix(s, "yl", "|", atomCount);
			return s;
		
	}
  

	/**
	 * Three tokens: a leading locant list gives a located structure, "tert" with a carbon chain a
	 * TertChain, anything else removes the first two tokens from the given list and builds from
	 * the third. Two tokens: [Number, structure] gives an Amine with that count. One token: a
	 * value ending in "|" but not "$|" is a HeteroAtom without the bar, an "amin" name an Amine of
	 * count 1.
	 */
	private Structure createSimpleStructure(List tokens) {
		
		if ( tokens.size() ==3) {
			String value = ((Token) tokens.get(2)).getValue();
			String name =  ((Token) tokens.get(2)).getName();
			if ( tokens.get(0) instanceof LocantList) {
				LocantList list = (LocantList) tokens.get(0);
		    	return new SimpleStructure(value, name,list) ;
			} else if (  ((Token) tokens.get(0)).getName().equals("tert")
					&& Util.isCarbonChain(value)){
                return new TertChain(value, name);
			} else {
				tokens.remove(0);
				tokens.remove(0); 
			}
		} else if ( tokens.size() ==2) {
			int fold = ((Number) tokens.get(0)).getData();
			
			String value = ((Token) tokens.get(1)).getValue();
			String name =  ((Token) tokens.get(1)).getName();
			
			return new Amine(value, fold,name);
		} 
		String value = ((Token) tokens.get(0)).getValue();
		String name =  ((Token) tokens.get(0)).getName();
		if ( value.endsWith("|") && !value.endsWith("$|"))
			return new HeteroAtom(value.substring(0, value.length()-1)) ;
		
		else if (name.indexOf("amin") > -1) 
			return new Amine(value, 1, name);
		else
			return new SimpleStructure(value, name);
	}

	/**
	 * A trailing EndingToken marks the system aromatic and is removed from the given list first,
	 * so the atom lookups read the last one or two remaining tokens. With a leading SpecialGroup
	 * the bridge count is the value length of token 1 in a two-token span (six characters give
	 * "6") or the Number at index 1; otherwise token 2 must be a LocantList, or null is returned.
	 */
	private Structure createVonBaeyerSystem(List  tokens) {
		VonBaeyerSystem s = null;
		String  atom;		
		boolean aromatic =  tokens.get(tokens.size()-1) instanceof EndingToken;
		if ( aromatic ) tokens.remove(tokens.size()-1);
		atom = (Util.getAtom(((Token) tokens.get(tokens.size()-1)).getValue(),0));
		String atom1 =  tokens.get(tokens.size()-2) instanceof StructureToken ?
				 Util.getAtom(((Token) tokens.get(tokens.size()-2)).getValue(),0)
				: null;
		
		if (  tokens.get(0).getClass() ==  SpecialGroup.class) {
			int bridges;
			LocantList ring = new LocantList();
			if ( tokens.size() == 2) {
				bridges = ((Token) tokens.get(1)).getValue().length();
				ring.tryAddLocant(new RingNumber(""+bridges)) ;
				s= new VonBaeyerSystem(ring,atom,atom1);  
			} else {
				bridges = ((Number) tokens.get(1)).getData();
				ring.tryAddLocant(new RingNumber("" +bridges) ) ;
				s = new VonBaeyerSystem(ring,atom,atom1);  
			}
		} else { if ( tokens.get(2).getClass() == LocantList.class) {
			s = new VonBaeyerSystem((LocantList) tokens.get(2),atom,atom1);  
		}
		else return null;}
	
		s.setAromatic(aromatic);
		return s;
	}

	/**
	 * Ring locants sit at index 1 when the span starts with the SpecialGroup and at index 2 when a
	 * Number precedes it; atom and atom1 come from the last two tokens.
	 */
	private Structure createMonoCyclicSpiroSystem( List tokens) {
		String  atom;
		atom = ( Util.getAtom(((Token) tokens.get( tokens.size()-1)).getValue(),0));
		String atom1 = tokens.get(tokens.size()-2)  instanceof StructureToken ?
	    		 Util.getAtom(((Token) tokens.get(tokens.size()-2)).getValue(),0)
				: null;
		LocantList ring = new LocantList();
		if (tokens.get(0).getClass() ==  SpecialGroup.class) {
			ring = (LocantList) tokens.get(1);
		} else {
			ring = (LocantList) tokens.get(2);
		}
		
		return new MonoCyclicSpiroSytem(ring,atom,atom1);
	}
	/**
	 * Layout [LocantList, Separator, spiro, Number, Separator, ..., closing bracket]: tokens from
	 * index 5 up to but not including the last are parsed as the repeated component.
	 */
	private Structure createMultipliedSpiroSystem(List tokens) {
		ArrayList chain = new ArrayList();
		LocantList ring = (LocantList) tokens.get(0);
		for (int lk = 5; lk <tokens.size()-1;lk++) {
			chain.add(tokens.get(lk));
		}
		Structure structure = IUPACParserCore.parseTokens(chain);
		return new MultipliedSpiroSystem(structure,ring);
	}

	/**
	 * Walks left from the token before the final bracket, splitting components at simple locant
	 * lists at depth 1. For [spiro, (, A, -, L, -, B, )]: B is collected, at the dash before it L
	 * joins ring, [B] is parsed and i jumps to A; A is collected, the opening bracket drops the
	 * depth to 0, and [A] is parsed last, so chains holds A then B.
	 */
	private Structure createPolyCyclicSpiroSystem(List tokens) {
		ArrayList chains = new ArrayList();
		LocantList ring = new LocantList();
		
		int openBracketNum = 1;
		int i = tokens.size()-2;
		
		ArrayList componentTokens = new ArrayList();
	    while (  openBracketNum > 0 && i > -1) { //遇到右括号则加一，遇到左括号则减一
		    if ( tokens.get(i).getClass() ==  Separator.class
		         && ((Token) tokens.get(i)).getType() == Separator.OPEN_BRACKET) 
		    	openBracketNum--;
			else if ( tokens.get(i).getClass() ==  Separator.class
			         && ((Token) tokens.get(i)).getType() == Separator.CLOSE_BRACKET) 
			    	openBracketNum++;
		    
		    if ( i > 0 && openBracketNum == 1 && i>3  
	    		      && tokens.get(i-1) instanceof LocantList 
	    		      && ((Token) tokens.get(i-1)).getType() == LocantList.SIMPLE_LOCANTS) {
		    	 ring.tryAddLocant((LocantList) tokens.get(i-1)) ; 
		         chains.add(0,IUPACParserCore.parseTokens(componentTokens) );
		         componentTokens.clear();
	    		 i = i-3;
		    }
		    else if ( openBracketNum > 0) {
			    componentTokens.add(0, tokens.get(i));
			    i--;
		    }
	    }
	    chains.add(0,IUPACParserCore.parseTokens(componentTokens) ); // last simple Str
        return new PolyCyclicSpiroSystem(chains,ring);
	}
	
	/**
	 * Token 0 must be a Number giving the repeat count; the last token gives the atom and, for
	 * spans of three or more, token 1 gives the suffix. Text from a "{" onward is cut off when it
	 * is not at index 0.
	 */
	private Structure createHeteroChain( List tokens) {
		String lastAtom = ((Token) tokens.get(tokens.size()-1)).getValue();
		String suffix = tokens.size() < 3 ? null : ((Token) tokens.get(1)).getValue();
		int fold = ((Number) tokens.get(0)).getData();
		if ( lastAtom.indexOf("{") >0 )
			lastAtom = lastAtom.substring(0,lastAtom.indexOf("{"));
		if ( suffix != null && suffix.indexOf("{") >0 )
			suffix = suffix.substring(0,suffix.indexOf("{"));
		return new HeteroChain(lastAtom, suffix, fold);
	}
	
}
