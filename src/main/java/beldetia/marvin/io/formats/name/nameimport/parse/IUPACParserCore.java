/*
 * Builds a Structure tree from the lexer's token list by reading it right to left with one shared
 * cursor, actIndex. parseTokens asks getMainStructure for each main group and attaches it to the
 * current parent. It then consumes the suffixes, multiplier numbers, hydro prefixes,
 * stereodescriptors and separators to the left of that group. A run of close brackets recurses
 * into parseTokens on the same instance, and the matching open brackets return from it. The fields
 * struc, indexes, stereoData and rePositionedLocants are shared by the helpers, so the helpers
 * depend on the order in which parseTokens calls them. After the scan, a fixed series of tree
 * rewrites moves locants, ligands and hydrogen ions, and an ester may replace the root.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Atom;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.NonStdValenceLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Number;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Amine;
import beldetia.marvin.io.formats.name.nameimport.parse.data.EsterGenerator;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroAtom;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SaltEnding;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Wrapper class of IUPACParser
 */
public class IUPACParserCore {


	/**
	 * Turns a sublist of tokens into a Structure; its static findMainGroup locates main groups.
	 */
	private IUPACParser parser;
	/**
	 * The structure currently being built; getMainStructure, addSuffix and the bracket recursion
	 * reassign it, and most helpers read it instead of taking it as a parameter.
	 */
	private Structure struc; 
	/**
	 * Set once a dash is met while the main group is its own parent; nothing resets it, so it also
	 * holds during recursive bracket parses.
	 */
	private boolean dashConnected;
	/**
	 * Flat list of pairs: a structure, then a LocantList of non-type-1 stereodescriptors;
	 * addStereoDataToParents reads it two entries at a time and clears it.
	 */
	private ArrayList stereoData; 
	/**
	 * Created on first use by rePositionLocant, which appends the structure that lost its locant
	 * and then the structure that got the radical suffix; drained by addStereoDataToParents(true).
	 */
	private ArrayList rePositionedLocants;  
	/**
	 * Read from the last index downward; findMainGroup may change its size, which getMainStructure
	 * compensates for.
	 */
	private ArrayList tokenList;  
	/**
	 * Index of the next token to read; it moves toward zero, and -1 means every token is consumed.
	 */
	private int actIndex;
	/**
	 * Bounds of the current main group from findMainGroup: [0] first token, [1] last token, [2]
	 * passed on to getStructure.
	 */
	private int[] indexes;

	// ////////////////// PUBLIC INTERFACE ///////////////////////



	public static Structure parseTokens(ArrayList list) {
		// The cursor starts at the last token; the one-element array lets recursive calls report
		// where they stopped.
		int[] actInt = new int[]{list.size()-1};
		return new IUPACParserCore(list).parseTokens(actInt, 0);
	}




	// ////////////////// PRIVATE METHODS ////////////////////////




	private IUPACParserCore(ArrayList tokenList) {
		this.parser = new IUPACParser();
		this.struc = null; // the actual structure
		this.dashConnected = false; // this parser use dash connection concept
		this.stereoData = new ArrayList(); // list of stereodescriptors
		this.rePositionedLocants = null; // structure pairs of the |-repositioned locants
		this.tokenList = tokenList; // temporary token List 
	}




	/**
	 * Parses leftwards from actInt[0], writes the stop index back to actInt[0] and returns the
	 * root it built. parentheses is the number of close brackets the caller consumed before
	 * recursing; matching open brackets decrement it, and at zero the call returns its last main
	 * group. Each outer pass handles one main group, and the inner loop handles the separators
	 * left of it, including bracketed substituents.
	 */
	private Structure parseTokens(int[] actInt, int parentheses) {
		actIndex = actInt[0];
		// Becomes true once rePositionLocant has moved the parent's locant into a radical suffix
		// on struc, after which struc acts as the parent.
		boolean doubleParent = false;
		Structure parent = null;
		Structure mainGroup = null;
		Structure lastMainGroup = null;
		boolean spaceSeparated = false;
		while (actIndex > -1) {
			// groups: main group, actual parent, last main group
			Structure[] groups = new Structure[]{mainGroup, parent, lastMainGroup};
			indexes = getMainStructure(parentheses, groups, spaceSeparated);
			mainGroup = groups[0];
			parent = groups[1];
			// When struc is the only substituent of the main group and the parent is still the
			// main group, the main group's own locant may belong to struc instead.
			if(!mainGroup.equals(struc) && parent.equals(mainGroup) && mainGroup.substituentCount() == 1) {
				doubleParent = setDoubleParent(doubleParent, groups);
				parent = groups[1];
			}
			// On the first repositioning, the old main group becomes the root this call returns,
			// and the parent takes over as main group.
			if(doubleParent && lastMainGroup == null) {
				lastMainGroup = mainGroup;
				mainGroup = parent;
			}
			groups = new Structure[]{mainGroup, parent, lastMainGroup};
			doubleParent = addSuffixes(doubleParent, groups);
			mainGroup = groups[0];
			parent = groups[1];
            // The space flag belongs to this one structure, so it is cleared before the next main
            // group.
            struc.setSpaceSeparated(spaceSeparated);
            spaceSeparated = false;
			// Scanning resumes left of the main group's first token; its last index is kept so the
			// token right after the group can be inspected.
			actIndex = indexes[0] - 1;
			int mainGroupEnd = indexes[1];
			int[] multiplicity = new int[]{1};
			// A multiplier Number left of the group adds copies of struc to the parent; sepCount
			// becomes that number or stays 1.
			Token sep = cloneMultiplyedSubstitients(multiplicity, groups);
			mainGroup = groups[0];
			parent = groups[1];
			int sepCount = multiplicity[0];
			addHydrogens(struc);
            // Stereodescriptors go to the parent when it is space separated, otherwise to the main
            // group.
            addStereoData(struc, parent.isSpaceSeparated() ? parent : mainGroup);
			int sepNo = 0; // no of processed separators
			int chainNo = 0; // no of separated ligands (size of chain)
            int consumedIndex = 0;
			// Each pass consumes one separator and what belongs to it; a non-separator token ends
			// the loop and starts the next main group.
			while (actIndex > -1 && (tokenList.get(actIndex) instanceof Separator)) {
                consumedIndex = 0;
                Token token = (Token) tokenList.get(mainGroupEnd);
                Token tokenAfter = mainGroupEnd < tokenList.size() - 1 ? (Token) tokenList.get(mainGroupEnd + 1) : null;
                // A main group ending in a carbon chain and directly followed by a token named
                // "oxy" makes struc the parent of what comes next.
                if(Util.isCarbonChain(token.getValue()) && (tokenAfter != null && tokenAfter.getName().equalsIgnoreCase("oxy"))) {
                    parent = struc;
                }
				++sepNo;
				// A dash may be preceded by a non-stereo locant list or by an atom, which becomes
				// struc's locant in its parent.
				if (((Token) tokenList.get(actIndex)).getType() == Separator.DASH) {
					// dash connected structure-locant
					// struc-stereo next struc = same parent
					if (tokenList.get(actIndex-1) instanceof LocantList && !(((LocantList) tokenList.get(actIndex-1)).getLocant(0) instanceof StereoNumber)) {
						struc.setLocantInParent((LocantList) tokenList.get(actIndex-1));
						--actIndex;
					}
					else if (tokenList.get(actIndex-1) instanceof Atom) {
						AtomLocant  atomLocant = new AtomLocant(((Atom) tokenList.get(actIndex-1)).getName());
						struc.setLocantInParent(atomLocant);
						--actIndex;
					}
					// Steps over the dash, or over the locant when one was taken.
					--actIndex;
					addHydrogens(struc);
                    addStereoData(struc, parent.isSpaceSeparated() ? parent : mainGroup);

					// Once a dash is met while the main group is its own parent, later dashes send
					// parent back to the main group unless a double parent is active.
					if (mainGroup.equals(parent)) {
						dashConnected = true;
					}
					if (!parent.equals(mainGroup) && !doubleParent && dashConnected) {
						parent = mainGroup;
					}
				} else if (((Token) tokenList.get(actIndex)).getType() == Separator.CLOSE_BRACKET) {
                    boolean sepType2Follows = actIndex < tokenList.size() - 1 && ((Token) tokenList.get(actIndex + 1)).getType() == Separator.DASH;
                    boolean sepType2after = false;
					Token tokenBeforeSep = (Token) tokenList.get(actIndex);
					while (tokenBeforeSep instanceof Separator && tokenBeforeSep.getType() == Separator.CLOSE_BRACKET) {
						--actIndex;
						tokenBeforeSep = (Token) tokenList.get(actIndex);
						++consumedIndex;
					}
					actInt[0] = actIndex;
					boolean afterSep = tokenList.get(actIndex+consumedIndex+1) instanceof Separator;
					if (afterSep && ((Separator) tokenList.get(actIndex+consumedIndex+1)).getType() == Separator.DASH)
						sepType2after = true;
					String structStr = struc instanceof SimpleStructure ? ((SimpleStructure) struc).getValue() : "";
					String parentStr = parent instanceof Amine ? ((Amine) parent).getName() : "";
					// The amine parent hands over to struc only for the first bracket group of
					// this pass, with no multiplier and no dash right of the bracket. struc must
					// also have no radical, or dash mode must be on, or struc must be a carbon
					// chain after an amine whose name ends in "o".
					if (parent instanceof Amine && chainNo == 0 && actIndex < tokenList.size() - 1 && !(tokenList.get(actIndex) instanceof Number) && (!afterSep || !sepType2after) && sepCount == 1 && ((!hasRadical(struc)) || dashConnected || (Util.isCarbonChain(structStr) && parentStr.endsWith("o")))) { 
						// if previous word was char-str-amine
						// if previous word was dash connected
						parent = struc;
					}
					Structure prevStruc = struc;
					// The recursive call shares every field; it advances actInt[0], and its root
					// replaces struc.
					struc = parseTokens(actInt, consumedIndex);
					struc.setSpaceSeparated(spaceSeparated);
					// Chooses which structure receives the bracketed subtree; a dash right of the
					// brackets always sends it to the main group.
					if (!sepType2Follows && changeActualNeeded(parent, prevStruc, struc, sepCount, chainNo)) {
						parent = prevStruc;
					}
					else if(prevStruc.isSpaceSeparated() && !struc.isSpaceSeparated()) {
						parent = prevStruc;
					}
					if (sepType2Follows) {
						parent = mainGroup;
					}

					// Pending stereodescriptors are flushed now that the structures they were
					// recorded for have parents.
					addStereoDataToParents();
					parent.addSubstituent(struc);
					actIndex = actInt[0];
					LocantList tempLocantList = null;


					// The sequence locant list, dash, multiplier gives each copy its own locant.
					if (actIndex > 1 && isDash((Token) tokenList.get(actIndex-1)) && (tokenList.get(actIndex-2) instanceof LocantList)) {
						tempLocantList = (LocantList) tokenList.get(actIndex-2);
					}

					// A multiplier left of the brackets adds data-1 clones. Example: with data 2
					// and a locant list two tokens further left, the clone gets locant 1 and struc
					// gets locant 0, and the cursor skips the locant list, the dash and the
					// number.
					if (actIndex > -1 && tokenList.get(actIndex) instanceof Number) {
						sepCount = ((Number) tokenList.get(actIndex)).getData();
						for (int i = 0; i < sepCount-1; ++i) {
							Structure newStruc = struc.cloneStructure();
							if(tempLocantList != null)  {
								newStruc.addLocant(tempLocantList.getLocant(i+1));
							}
							parent.addSubstituent(newStruc);
						}
						if(tempLocantList != null) {
							struc.addLocant(tempLocantList.getLocant(0));
							actIndex = actIndex - 2;
						}
						--actIndex;
					}
					// Counts the bracket groups in this pass; changeActualNeeded and the amine
					// hand-over act only on the first one.
					++chainNo;
				} else if (((Token) tokenList.get(actIndex)).getType() == Separator.OPEN_BRACKET) {
					Token stringBeforePar = (Token) tokenList.get(actIndex);
					while (actIndex > -1 && stringBeforePar instanceof Separator && stringBeforePar.getType() == Separator.OPEN_BRACKET && parentheses > 0) {
						--actIndex;
						if(actIndex > -1) {
							stringBeforePar = (Token) tokenList.get(actIndex);
						}
						--parentheses;
					}
					actInt[0] = actIndex;
					// The subtree is finished here because the call may now return to its caller.
					if(lastMainGroup == null) lastMainGroup = mainGroup;
					replaceLocantsInStructure(lastMainGroup);
					replaceChildrenOfSpaceSeparatedLigands(lastMainGroup);
                    replaceHydrogen(lastMainGroup);
					// Fewer open brackets than the caller's count leave parentheses positive, and
					// parsing continues in this call.
					if (parentheses < 1) {
						return lastMainGroup;
					}
				} else if (((Token)tokenList.get(actIndex)).getType()  == Separator.SPACE) {
                    spaceSeparated = true;
                    --actIndex;
                } else {
					--actIndex;
                }
			}
			// With no separator and no multiplier, a following ending or structure token attaches
			// the next main group directly to struc, unless struc is a HeteroAtom.
			if (actIndex > -1 && sepNo == 0 && sepCount == 1 && (sep instanceof EndingToken || sep instanceof StructureToken) && !(struc instanceof HeteroAtom)) {
				parent = struc;
			}
		}
		if (lastMainGroup == null) lastMainGroup = mainGroup;
		replaceLocantsInStructure(lastMainGroup);
		replaceChildrenOfSpaceSeparatedLigands(lastMainGroup);
        // Passing true also moves the stereodescriptors recorded by rePositionLocant.
        addStereoDataToParents(true);
		replaceNLocantedLigands(lastMainGroup);
		replaceMonoAtomicParentLocants(lastMainGroup);
		replaceAminLigads(lastMainGroup);
        replaceHydrogen(lastMainGroup);
		// Tells the caller where this parse stopped.
		actInt[0] = actIndex;
		if(EsterGenerator.isEster(lastMainGroup)) {
			lastMainGroup=EsterGenerator.createEster(lastMainGroup);
		}
        return lastMainGroup;
	}




	/**
	 * Reads an optional multiplier left of the current main group, skipping one dash before it. If
	 * struc is the main group and has an acid suffix whose value does not start with "&", a new
	 * "acid" SimpleStructure is placed above struc first. The parent gets multiplier-1 clones, and
	 * a non-stereo locant list gives locant i to the i-th substituent counted from the end.
	 * Example: with multiplier 2 and locants "2,2", one clone is added; the last substituent gets
	 * locant 0 and the one before it gets locant 1. The method returns the token it examined last.
	 */
	private Token cloneMultiplyedSubstitients(int[] multiplicity, Structure[] tree) {
		Token sep = actIndex > -1 ? (Token) tokenList.get(actIndex) : null;
		Structure mainGroup = tree[0], parent = tree[1];
		if (actIndex > 0 && sep instanceof Separator && sep.getType() == Separator.DASH && tokenList.get(actIndex-1) instanceof Number) {
			--actIndex;
			sep = actIndex > -1 ? (Token) tokenList.get(actIndex) : null;
		}
		if (actIndex > -1 && sep instanceof Number) {
			int index;
			if (struc == mainGroup && (index = getAcidSuffixIndex(struc)) > -1) {
				String s = struc.getSuffix(index).getValue();
				Structure newParent = new SimpleStructure(s, "acid");
				struc.removeSuffix(index);
				mainGroup = parent = newParent;
				newParent.addSubstituent(struc);
			}
			multiplicity[0] = ((Number) sep).getData();
			Structure temp = struc.cloneStructure();
			for (int i = 0; i < multiplicity[0]-1; ++i) {
				parent.addSubstituent(temp);
				temp = temp.cloneStructure();
			}
			--actIndex;
			// After the number, the locant list is looked for two places to its left, and the
			// token between them is skipped together with it.
			sep = actIndex > 0 ? (Token) tokenList.get(actIndex-1) : null;
			if (sep != null && sep instanceof LocantList && !(((LocantList) sep).getLocant(0) instanceof StereoNumber)) {
				for (int i = 0; multiplicity[0] > i && i < ((LocantList)sep).size(); ++i) {
					parent.getSubstituent(parent.substituentCount()-i-1).setLocantInParent(((LocantList) sep).getLocant(i));
				}
				actIndex -= 2;     // 2,2-dimetylpentan
			}
		}
		tree[0] = mainGroup;
		tree[1] = parent;
		return sep;
	}




	/**
	 *
	 * Parsing the next main group in the substituent chain
	 *
	 * @param parentheses
	 * @param groups main group, actual parent and last main group
	 * @param spaceSeparated
	 * @return
	 */

	private int[] getMainStructure(int parentheses, Structure[] groups, boolean spaceSeparated) {
        Structure mainGroup = groups[0];
        Structure parent = groups[1];

		// findMainGroup may change the list's size; shifting actIndex by the difference keeps it
		// on the same token.
		int sizeBefore = tokenList.size();
		int[] indexes = IUPACParser.findMainGroup(tokenList, actIndex, mainGroup);
		actIndex += tokenList.size()-sizeBefore;
		// Clamped so that a group starting before index 0 or ending past the list still yields a
		// valid sublist.
		List mainGroupTokens = tokenList.subList(Math.max(indexes[0],0), Math.min(indexes[1]+1,tokenList.size()));

		struc = parser.getStructure(mainGroupTokens, indexes[2]);
		if (struc != null) {
            struc.setSpaceSeparated(spaceSeparated);
			// The first structure parsed becomes both the main group and the parent.
			if (mainGroup == null) { // 1. main structure
				mainGroup = struc;
				parent = struc;
			} else if(spaceSeparated && groups[2] != null) {
                groups[2].addSubstituent(struc);
            } else {
				parent = changeParentOfCarbonChains(parentheses, parent, struc);
				parent.addSubstituent(struc);
			}
		} else {
			throw new MolNameFormatException("Name is not supported yet.");
		}
        groups[0] = mainGroup;
        groups[1] = parent;
        return indexes;
	}


	/**
	 * Only a plain SimpleLocant (not a NonStdValenceLocant) on the parent can be moved; when
	 * rePositionLocant moves it, struc is returned as the parent in tree[1].
	 */
	private boolean setDoubleParent(boolean doubleParent, Structure[] tree) {
		Structure parent = tree[1];
		if (parent.getLocantInParent() != null && parent.getLocantInParent().getLocant(0) instanceof SimpleLocant && !(parent.getLocantInParent().getLocant(0) instanceof NonStdValenceLocant)) {
			doubleParent = rePositionLocant(tokenList, actIndex, struc, parent);

			if (doubleParent) {
				parent = struc;
			}
		}
		tree[1] = parent;
		return(doubleParent);
	}




	/**
	 * Reads the tokens between the cursor and the end of the main group right to left as suffixes.
	 * depth tracks nesting: type 1 raises and type 0 lowers it. Only depth 0 tokens are
	 * suffixes.
	 */
	private boolean addSuffixes(boolean doubleParent, Structure[] tree) {
		// Only the first ending token read may trigger setDoubleParent.
		boolean lastFlag = true;
		int depth =  0;
		// lastSep holds the first close bracket seen, which is the right end of a bracketed group,
		// and lastLastSep holds the latest open bracket; both are reset after a group is built.
		int lastLastSep = -1;
		int lastSep = -1;
		int startIndex = actIndex;
		Suffix addedSuffix = null;
		while (actIndex > indexes[1]) {
			Token actToken = (Token) tokenList.get(actIndex);
			if (actToken instanceof Separator && actToken.getType() == Separator.CLOSE_BRACKET) {
				lastSep = lastSep == -1 ? actIndex : lastSep;
				++depth;
			} else if (actToken instanceof Separator && actToken.getType() == Separator.OPEN_BRACKET) {
				lastLastSep = actIndex;
				--depth;
			}
			if (depth == 0) {
				boolean[] param = new boolean[] {doubleParent, lastFlag};
				addedSuffix = addSuffix(actToken, param, tree);
                doubleParent = param[0];
                lastFlag = param[1];

				// A bracketed group preceded by a Number is built as that many substituent copies.
				// Example: open bracket at 5, close bracket at 8 and Number 2 at 4, so tokens 6
				// and 7 are parsed and two copies are added.
				if (lastLastSep > 0 && tokenList.get(lastLastSep - 1) instanceof Number) {
					addSubstituent(lastLastSep, lastSep, ((Number) tokenList.get(lastLastSep - 1)).getData());
					lastLastSep = -1;
					lastSep = -1;
				} else if (actToken instanceof Hydro && actIndex < tokenList.size() - 1 && tokenList.get(actIndex + 1) instanceof Number) {
					struc.addHydro((Hydro) actToken);
				}   
            } else if(depth < 0) {
				if (lastLastSep > 0 && tokenList.get(lastLastSep - 1) instanceof Number) {
						int extraCopies = ((Number) tokenList.get(lastLastSep - 1)).getData() - 1;
                    try { 
						addSubstituent(lastLastSep, startIndex+1, extraCopies);
                    } catch(Error e) {
                        if(addedSuffix != null) {
                            addedSuffix.setMultiplicity(extraCopies+1);
                        }
                    }
					lastLastSep = -1;
					lastSep = -1;
					depth = 0;
                }
				--actIndex;
            } else --actIndex;

        }
		return(doubleParent);
	}

	/**
	 * Parses the tokens strictly between the two separators and adds copyCount copies to struc.
	 * A locant list three tokens left of the opening separator supplies locant i to copy i. A type
	 * 3 separator two tokens left marks them as space separated.
	 */
	private void addSubstituent(int lastLastSep, int lastSep, int copyCount) {
		boolean spaceSeparated = lastLastSep > 2 && tokenList.get(lastLastSep-2) instanceof Separator && ((Separator)tokenList.get(lastLastSep-2)).getType() == Separator.SPACE;

		LocantList locants = (lastLastSep > 2 && tokenList.get(lastLastSep-3) instanceof LocantList) ? (LocantList) tokenList.get(lastLastSep-3) : null;
		List groupTokens = tokenList.subList(lastLastSep + 1, lastSep);
		ArrayList groupTokensCopy = new ArrayList(); groupTokensCopy.addAll(groupTokens);
		// A new parser instance works on a copy of the tokens, so its cursor and fields do not
		// affect this one.
		Structure group = parseTokens(groupTokensCopy);
        group.setSpaceSeparated(spaceSeparated);
		for (int i = 0; i < copyCount; ++i) {
			Structure newStruc = group.cloneStructure();
			if(locants != null) {
				newStruc.addLocant(locants.getLocant(i));
			}
			struc.addSubstituent(newStruc);
		}
	}



	/**
	 * Handles one token at depth 0. An ending token becomes a suffix of struc, which may span
	 * several tokens that the cursor then skips; any other token is simply stepped over. param
	 * carries doubleParent and the first-ending flag in and out, and tree carries the main group
	 * and the parent.
	 */
	private Suffix addSuffix(Token actToken,  boolean[] param, Structure[] tree) {

		Structure mainStruc = tree[0];
		Structure parent = tree[1];
		Suffix addedSuffix = null;

		if (actToken instanceof EndingToken) {
			addedSuffix = SuffixFactory.createSuffix(tokenList, actIndex, indexes[1]            );
			struc.addSuffix(addedSuffix);
			actIndex -= addedSuffix.tokenCount();
			// An empty first suffix on a struc that is the main group's only substituent may move
			// the main group's locant.
			if (param[1] && addedSuffix.getValue().equals("") && !mainStruc.equals(struc) && mainStruc.substituentCount() == 1) {
				param[0] = setDoubleParent(param[0], tree);
			}
            param[1] = false;
        } else --actIndex;
		// If the suffix reached past the main group's end, the group is found again from the new
		// cursor and rebuilt. The new structure takes the old suffixes and replaces struc, either
		// as the root or as the parent's last substituent.
		if (actIndex < indexes[1]) {                                                            // 4 metyl-2,5-oktan
			indexes = IUPACParser.findMainGroup(tokenList, actIndex, mainStruc);
			List mainGroupTokens = tokenList.subList(indexes[0], indexes[1]+1);
			Structure newStruc = parser.getStructure(mainGroupTokens, indexes[2]);
			newStruc.addSuffix(struc.getSuffixList());
			if (mainStruc.equals(struc)) {
				mainStruc = newStruc;
				parent = newStruc;
			} else {
				parent.removeSubstituent(parent.substituentCount()-1);
				parent.addSubstituent(newStruc);
			}
			struc = newStruc;
		}

		tree[0] = mainStruc;
		tree[1] = parent;
		return addedSuffix;
	}



	private Structure changeParentOfCarbonChains(int parentheses, Structure parent, Structure struc) {
		// a carbon chain following another carbon chain goes to their common azan parent
		if (parentheses == 0 && parent instanceof SimpleStructure && struc instanceof SimpleStructure && parent.getParent() != null && parent.getParent() instanceof SimpleStructure) {
			String grandparentName = ((SimpleStructure) parent.getParent()).getName();
			String parentValue = ((SimpleStructure) parent).getValue();
			String strucValue = ((SimpleStructure) struc).getValue();
			// Applies only at top level, and only when both values are carbon chains.
			if (grandparentName.indexOf("azan") > -1 && Util.isCarbonChain(parentValue) && Util.isCarbonChain(strucValue)) {
				parent = parent.getParent();
			}
		}
		return parent;
	}
	/**
	 * For an Amine, each substituent after the first that carries a non-aza locant and is not a
	 * clone of the first moves under the first. Then, at every node, an empty-valued
	 * SimpleStructure is dissolved: its suffixes get its locant and move to the node, and its
	 * substituents get that locant and move up.
	 */
	private void replaceAminLigads(Structure tree) {
		if (tree instanceof Amine && tree.substituentCount() > 0) {
			Structure child = tree.getSubstituent(0);
			for (int i = 1; i < tree.substituentCount(); ++i) {
				Structure subst = tree.getSubstituent(i);
				LocantList locants = subst.getLocantInParent();
				if (locants != null && !(locants.getLocant(0) instanceof AzaLocant) && !subst.isCloneOf(child)) {
						tree.removeSubstituent(i);
					--i;
					child.addSubstituent(subst);
				}
			}
		}
		if (tree.substituentCount() > 0) {
			int multiplied = 0; Locant l0 = null;
			for (int i = 0; i < tree.substituentCount(); ++i) {
				Structure subs = tree.getSubstituent(i);
				if (subs instanceof SimpleStructure && ((SimpleStructure) subs).getValue() == "") {
					// A new SimpleLocant(1,0) is used when the dissolved structure has no locant.
					l0 = subs.getLocantInParent() != null && subs.getLocantInParent().size() >= 1 ? subs.getLocantInParent().getLocant(0) : new SimpleLocant(1,0);
					LocantList ll = new LocantList();
					ll.tryAddLocant(l0);
					for (int j = 0; j < subs.suffixCount(); ++j) {
						subs.getSuffix(j).setLocant(ll);
						tree.addSuffix(subs.getSuffix(j));
					}
					for (int k = 0; k < subs.substituentCount(); ++k) {
						subs.getSubstituent(k).setLocantInParent(l0);
						tree.addSubstituent(subs.getSubstituent(k));
					}
					tree.removeSubstituent(subs);
					// Removal shifts later entries down, so the index steps back; substituents
					// moved up were appended and are visited later in this loop.
					--i; ++multiplied;
				} else {
					multiplied = 0;
				}
			}
		}
		for (int i = 0; i < tree.substituentCount(); ++i) {
			replaceAminLigads(tree.getSubstituent(i));
		}

	}


	/**
	 * Post-order: each subtree is processed before its own root.
	 */
	private void replaceMonoAtomicParentLocants(Structure tree) {
		for (int i = 0; i < tree.substituentCount(); ++i) {
			replaceMonoAtomicParentLocants(tree.getSubstituent(i));
		}
		replaceMonoAtomicParentLocants(tree, false);
	}



	/**
	 * A structure whose locant is an AtomLocant naming an atom its parent lacks moves to its
	 * grandparent; without a grandparent a MolNameFormatException is thrown. Moved structures and
	 * their children are not visited again; otherwise the walk descends into every substituent.
	 */
	private void replaceAtomLocants(Structure tree) {
		boolean atom = tree != null && tree.getParent() != null && tree.getLocantInParent() != null && tree.getLocantInParent().getLocant(0) instanceof AtomLocant;
		AtomLocant l0 = atom ? ((AtomLocant) tree.getLocantInParent().getLocant(0)) : null;
		Structure parent = atom ? tree.getParent() : null;
		Structure parentParent = atom ? tree.getParent().getParent() : null;

		if (atom && parentParent != null  && !parent.hasAtom(l0.toString())) {
			parent.removeSubstituent(tree);
			parentParent.addSubstituent(tree);
		} else if (atom && parentParent == null && !parent.hasAtom(l0.toString()))  {
			throw new MolNameFormatException("Invalid numbering: " + l0.toString());
		} else {
			for (int i = 0; i < tree.substituentCount(); ++i) {
				replaceAtomLocants(tree.getSubstituent(i));
			}
		}
	}



	/**
	 * If a child's first simple locant is above 1 and its parent has one atom or is named sulfon,
	 * carbonyl or sulfinyl, the locant moves from the child to the parent. The parent is then
	 * checked with parent true, which throws if it has no parent of its own. A locant above the
	 * atom count but below 100 throws. Example: atom count 4 with locant 6 throws, while locant
	 * 120 passes.
	 */
	private void replaceMonoAtomicParentLocants(Structure tree, boolean parent) {
		if (parent && tree.getParent() == null) {
			throw new MolNameFormatException("Invalid numbering.");
		} else if (tree != null && tree.getParent() instanceof SimpleStructure && tree.getLocantInParent() != null) {
			HashSet s = new HashSet();
			s.add("sulfon"); s.add("carbonyl"); s.add("sulfinyl");
			SimpleStructure parent2 = (SimpleStructure) tree.getParent();
			int atomCnt = Util.atomCount(parent2.getValue());
			int l0 = 0;
			if (tree.getLocantInParent().size() > 0 && tree.getLocantInParent().getLocant(0) instanceof SimpleLocant) {
				l0 = ((SimpleLocant) tree.getLocantInParent().getLocant(0)).getValue();
			}
			if (l0 > 1 && (atomCnt == 1 || s.contains(parent2.getName()))) {
				tree.getParent().setLocantInParent(tree.getLocantInParent());
				tree.setLocantInParent((LocantList) null);
				replaceMonoAtomicParentLocants(parent2, true);
			} else if (l0 > atomCnt && l0 < 100) {
				throw new MolNameFormatException("Invalid numbering.");
			}
		} 
	}




	/**
	 * Moves each "[H+]" substituent under the sibling just before it when that sibling's value has
	 * a "-" after its first character. A structure with such a value is left alone, children
	 * included, and children are processed before their siblings are checked.
	 */
	private static void replaceHydrogen(Structure tree) {
		if(tree instanceof SimpleStructure && ((SimpleStructure) tree).getValue().indexOf("-") > 0) return;
		for (int i = 0; i < tree.substituentCount(); ++i) {
			replaceHydrogen(tree.getSubstituent(i));
			Structure subst = tree.getSubstituent(i);
			Structure previous;
			if ((subst instanceof SimpleStructure) && (((SimpleStructure)subst).getValue().equals("[H+]")) && i > 0 && ((previous = tree.getSubstituent(i-1)) instanceof SimpleStructure) && ((SimpleStructure)previous).getValue().indexOf("-") > 0){
				previous.addSubstituent(tree.getSubstituent(i));
				tree.removeSubstituent(i);
				--i;
			}            
		}
	}



	/**
	 * Returns the index of the first ACID suffix whose value does not start with "&", or -1.
	 */
	private static int getAcidSuffixIndex(Structure tree) {
		ArrayList suffixList = tree.getSuffixList();
		for (int i = 0; i < suffixList.size(); ++i) {
			if ((((Suffix)suffixList.get(i)).getType() == Suffix.ACID) && !((Suffix)suffixList.get(i)).getValue().startsWith("&")) {
				return i;
			}
		}
		return -1;
	}





	/**
	 * The first and third passes regroup the root's direct substituents only; the second and
	 * fourth walk the whole tree.
	 */
	private void replaceNLocantedLigands(Structure tree) {
		if (tree == null) return;
		addLigandToAmineChild(tree);
		addLigandToAmineParent(tree);
		removeLigandFromAmin(tree);
		replaceAtomLocants(tree);
	}


	/**
	 * Applies to a root that is an amide by name alone (suffixes are not considered) and whose
	 * name lacks "acet": substituents after the first that have a simple non-aza locant move under
	 * the first.
	 */
	private void removeLigandFromAmin(Structure tree) {
		String childName = tree instanceof SimpleStructure ? ((SimpleStructure) tree).getName() : null;
		if (isAmide(tree, false) && tree.substituentCount() > 0 && (childName == null || childName.indexOf("acet") < 0)) {
			Structure firstSubst = tree.getSubstituent(0);
			for (int i = 1; i < tree.substituentCount(); ++i) {
				Structure subst = tree.getSubstituent(i);
				if (subst.getLocantInParent() != null && (subst.getLocantInParent().getLocant(0) instanceof SimpleLocant && !(subst.getLocantInParent().getLocant(0) instanceof AzaLocant))) {
					tree.removeSubstituent(i);
					--i;
					firstSubst.addSubstituent(subst);
				}
			}
		}
	}

	/**
	 * When tree has no nitrogen but its parent does, or the parent is an amide and tree is not,
	 * tree's aza-locanted substituents move up to the parent. The walk recurses into every
	 * substituent, including the moved ones. A tree without a parent always takes the else branch.
	 */
	private void addLigandToAmineParent(Structure tree) {
		// moves the N-locanted ligands to the nitrogen containing parent
		
		if (!(hasNitrogen(tree)) && hasNitrogen(tree.getParent()) || (isAmide(tree.getParent()) && !isAmide(tree))) {
			
		   for (int i=0; i < tree.substituentCount();) {
			   Structure succ = tree.getSubstituent(i);
			   if (succ.getLocantInParent() != null && succ.getLocantInParent().getLocant(0) instanceof AzaLocant) {
				   tree.removeSubstituent(i);
				   tree.getParent().addSubstituent(succ);
			   } else ++i;
			   addLigandToAmineParent(succ);
		   }
		} else {
			for (int i=0; i < tree.substituentCount(); ++i) {
				addLigandToAmineParent(tree.getSubstituent(i));
			}
		}
	}

	/**
	 * For a non-amide tree, amide children are keyed by the value of their first locant, or by the
	 * map's size when they have none. A later sibling with an AzaLocant moves under the amide
	 * keyed by that locant's getParent(), or else under the first amide recorded. Only amides
	 * earlier in the list are known at that point.
	 */
	private void addLigandToAmineChild(Structure tree) {
		if (!isAmide(tree) && !isBenzAmide(tree)) {
			HashMap amides = new HashMap();
			Integer parent = -1;
			for (int i=0; i < tree.substituentCount(); ++i) {
				Structure succ = tree.getSubstituent(i);
				Locant l0 = (succ.getLocantInParent() != null) ? succ.getLocantInParent().getLocant(0) : null;
				if (isAmide(succ) || isBenzAmide(succ)) {
					Integer key =   succ.getLocantInParent() == null ? new Integer(amides.size()) :  new Integer(succ.getLocantInParent().getLocant(0).getValue());
					amides.put(key, succ);
					if (parent < 0) {
						parent = key;
					}
				} else if (l0 instanceof AzaLocant) {
					if (!amides.isEmpty()) {
						Structure parent2 = (Structure) amides.get(new Integer(((AzaLocant)l0).getParent()));
						if (parent2 == null) {
								parent2 = (Structure) amides.get(parent);
						}
						if (parent2 != null) {
							tree.removeSubstituent(i);
							parent2.addSubstituent(succ);
							--i;
						}
					}
				}
			}
		  }
	}

	private static boolean hasAmideSuffix(Structure struc) {
		for (int i = 0; i < struc.suffixCount(); ++i) {
			Suffix suffix = struc.getSuffix(i);
			if (suffix.getType() == Suffix.AMINE || suffix.getType() == Suffix.AMIDE) return true;
		}
		return false;
	}

	private static boolean isAmide(Structure struc) {
		return isAmide(struc, true);
	}


	/**
	 * Returns true when the value contains a '1' that is not directly preceded by the string's
	 * first ":1". Example: "C1CC1" gives true and "[C:1]" gives false.
	 */
	private static boolean containsRing(SimpleStructure struc) {
		String value = struc.getValue();
		for (int i = value.indexOf('1', 0); i > -1 && i < value.length(); i = value.indexOf('1', i+1)) {
			if((i > -1 && value.indexOf(":1") != (i-1))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An Amine always counts. A SimpleStructure counts when its name contains one of the listed
	 * stems and containsRing is false; with amide true, an amine or amide suffix also counts. Any
	 * other type does not.
	 */
	public static boolean isAmide(Structure struc, boolean amide) {
		if(struc instanceof Amine) return true;
		if(struc instanceof SimpleStructure) {
			String name = ((SimpleStructure)struc).getName();
			boolean isAmide = ((name.indexOf("amid") > -1 || name.startsWith("imid") || name.indexOf("amin") > -1 || name.indexOf("imin") > -1 || name.indexOf("hydrazid") > -1) & !containsRing((SimpleStructure)struc));
			return amide ? isAmide || hasAmideSuffix(struc) : isAmide;
		}
		return false;
	}

	public static boolean isBenzAmide(Structure struc) {
		if(struc instanceof SimpleStructure) return ((SimpleStructure)struc).getName().indexOf("benzamid") > -1;
		return false;
	}



	private boolean hasNitrogen(Structure tree) {
		if (tree == null) return false;
		return (tree instanceof Amine || (tree instanceof SimpleStructure && hasNitrogen(((SimpleStructure)tree).getValue())));
	}

	/**
	 * A value with 'N' that also contains "Na" or "Ne" anywhere returns false.
	 */
	private boolean hasNitrogen(String struc) {
		return struc.indexOf('N') > -1 && struc.indexOf("Na") < 0 && struc.indexOf("Ne") < 0; // sodium and neon excluded
	}


	/**
	 * Called with the current parent as mainGroup. Returns true when that parent is not prevStruc,
	 * its last substituent has no locant, the multiplicity is 1, this is the first bracket group
	 * and neither structure is space separated. It returns false when prevStruc is a chain or
	 * radical and the parent is a one-atom SimpleStructure.
	 */
	private boolean changeActualNeeded(Structure mainGroup, Structure prevStruc, Structure struc, int multiplicity, int chainno) {
		boolean changeActual = !mainGroup.equals(prevStruc) && mainGroup.substituentCount() > 0 && mainGroup.getSubstituent(mainGroup.substituentCount()-1).getLocantInParent() == null && multiplicity == 1 && chainno == 0 && !prevStruc.isSpaceSeparated() && !struc.isSpaceSeparated();
		// A prevStruc without a connection point also counts when one of its suffixes starts with
		// "|"; carbon chains skip that scan.
		boolean chainOrRadical = prevStruc instanceof SimpleStructure && Util.isCarbonChain(((SimpleStructure) prevStruc).getValue());
		if(!prevStruc.hasConnectionPoint()) {
			ArrayList prevStrucSL = chainOrRadical ? new ArrayList() : prevStruc.getSuffixList();
			for (int i = 0; i < prevStrucSL.size(); ++i) {
				chainOrRadical |= ((Suffix)prevStrucSL.get(i)).getValue().startsWith("|");
			}
		}
		// Groups as changeActual & (((chainOrRadical & isSimple) && atomCount == 1) == false); the
		// && short-circuit avoids the cast for other types.
		return(changeActual & (chainOrRadical & mainGroup instanceof SimpleStructure && Util.atomCount(((SimpleStructure) mainGroup).getValue()) == 1) == false);
	}



    private void addStereoDataToParents() {
        addStereoDataToParents(false);
    }


    /**
     * Each queued stereo LocantList goes to the parent of the structure it was queued with. With
     * allStereoData, the stereo locants of the first structure in each repositioned pair are
     * cleared and added to the second.
     */
    private void addStereoDataToParents(boolean allStereoData) {
        for(int i = 0; i < stereoData.size(); i=i+2) {
            Structure parent2 = (Structure) stereoData.get(i);
            LocantList stereoLocants = (LocantList) stereoData.get(i+1);
            parent2.getParent().addStereoLocant(stereoLocants);
        }
        stereoData.clear();
        if(!allStereoData) return;
        Structure child, parent2;
        while(rePositionedLocants != null && !rePositionedLocants.isEmpty()) {
            child = (Structure) rePositionedLocants.remove(0);
            LocantList stereoLocants = child.getStereoLocants();
            child.clearStereoLocants();
            parent2 = (Structure) rePositionedLocants.remove(0);
            parent2.addStereoLocant(stereoLocants);
        }
    }


	/**
	 * Where a space-separated substituent is followed by one that is not, the follower moves under
	 * it; the index stays put, so a whole run is absorbed. Example: [A(space), B, C] becomes [A],
	 * with B and C under A. The absorbing ligands then move to the grandparent when tree has a
	 * parent.
	 */
	private static void replaceChildrenOfSpaceSeparatedLigands(Structure tree) {
		int index = 0;
		ArrayList absorbingLigands = new ArrayList();
		while (index < tree.substituentCount()-1) {
			Structure struc = tree.getSubstituent(index);
			Structure struc2 = tree.getSubstituent(index+1);
			if (struc.isSpaceSeparated() && !struc2.isSpaceSeparated()) {
			tree.removeSubstituent(struc2);
				struc.addSubstituent(struc2);
				if(!absorbingLigands.contains(struc)) {
					absorbingLigands.add(struc);
				}
			} else {
				++index;
			}
		}
		if(tree.getParent() != null) {
			for (int i = 0; i < absorbingLigands.size(); ++i) {
				Structure temp = (Structure) absorbingLigands.get(i);
                tree.removeSubstituent(temp);
				tree.getParent().addSubstituent(temp);
			}
		}
		// A single space-separated child that is left over is processed the same way.
		if(tree.substituentCount() == 1 && tree.getSubstituent(0).isSpaceSeparated()) {
			replaceChildrenOfSpaceSeparatedLigands(tree.getSubstituent(0));
		}
	}

	/**
	 * A name ending in "o", or any suffix containing "|", counts as a radical.
	 */
	private static boolean hasRadical(Structure struc) {
		if (struc == null) return false;
		if(struc instanceof SimpleStructure && ((SimpleStructure) struc).getName().endsWith("o")) {
			return true;
		}
		for (int i = 0; i < struc.suffixCount(); ++i) {
			if (struc.getSuffix(i).getValue().indexOf("|") > -1) return true;
		}
		return false;
	}

	/**
	 * Requires a dash, a locant list and a dash right of the cursor, and struc2 must not be a
	 * one-atom SimpleStructure unless its value is "C". The parent's locants then become a "|"
	 * RADICAL suffix on struc2, with the locant count as its length, and also the numbering of an
	 * Amine parent. Example: a parent with 2 locants yields a suffix of length 2.
	 */
	private boolean rePositionLocant(ArrayList tokenList2, int actIndex2, Structure struc2, Structure parent2) {
		// The bound keeps index actIndex2+4 in range, so all three checked tokens exist.
		if (actIndex2 < tokenList2.size()-4 && isDash((Token) tokenList2.get(actIndex2+1)) && tokenList2.get(actIndex2+2) instanceof LocantList && isDash((Token) tokenList2.get(actIndex2+3)) && (!(struc2 instanceof SimpleStructure) || (Util.atomCount(((SimpleStructure)struc2).getValue()) > 1) || ((SimpleStructure)struc2).getValue().equals("C"))) {
			LocantList ll = new LocantList();
			ll.tryAddLocant(parent2.getLocantInParent());
			
			int length = parent2.getLocantInParent().size();
			parent2.setLocantInParent((LocantList)null);
			
			if (parent2 instanceof Amine) ((Amine)parent2).setNumbering(ll);
			
			struc2.addSuffix(SuffixFactory.createSuffix("|", ll, length, Suffix.RADICAL));
			if (rePositionedLocants == null) {
				rePositionedLocants = new ArrayList();
			}
			rePositionedLocants.add(parent2);
			rePositionedLocants.add(struc2);
			return true               ;
		}
		return false;
	}





	private boolean isDash(Token token) {
		return token instanceof Separator && token.getType() == Separator.DASH;
	}




	/**
	 * Reads Hydro tokens left of the cursor into struc, or into the parent of a HeteroAtom. A
	 * following Number adds data-1 clones of the last Hydro read, and a following locant list
	 * gives locant j to the j-th hydro in left-to-right order. Example: one Hydro, Number 2 and
	 * locants "2,3" give the clone 2 and the original 3. With no Hydro, the cursor is restored.
	 */
	private void addHydrogens(Structure struc) {
		if (actIndex < 0) return;
		if (struc instanceof HeteroAtom) {
			struc = struc.getParent();
		}
		int startIndex = actIndex;
		decSeparators();
		Hydro h = null;
		int n = 1;
		ArrayList hydros = new ArrayList();
		while (actIndex > -1 && (tokenList.get(actIndex) instanceof Hydro)) {
			h = (Hydro) tokenList.get(actIndex);
			struc.addHydro(h);
			hydros.add(0, h);
			--actIndex;
			decSeparators();
		}
		if (h != null && actIndex > -1 && (tokenList.get(actIndex) instanceof Number)) {
			n = ((Number) tokenList.get(actIndex)).getData();
			for (int i = 0; i < n-1; ++i) {
				Hydro h2 = (Hydro) h.cloneToken();
				struc.addHydro(h2);
				hydros.add(0, h2);
			}
			--actIndex;
		}
		decSeparators();
		if (h != null && actIndex > -1 && tokenList.get(actIndex) instanceof LocantList){
			LocantList locants = (LocantList) tokenList.get(actIndex);
			for (int j = 0; j < n; ++j) {
				((Hydro) hydros.get(j)).setLocant((SimpleLocant) locants.getLocant(j));
			}
			--actIndex;
		}
		decSeparators();
		if (h == null) actIndex = startIndex;
	}




	/**
	 * Reads consecutive locant lists whose first locant is a StereoNumber. Type 1 lists go to the
	 * parent when canBeStereo allows and to struc otherwise. The other lists go straight to struc
	 * when it has no parent; otherwise they are queued in stereoData for its parent. With none
	 * found, the cursor is restored.
	 */
	private void addStereoData(Structure struc, Structure parent) {
		if(actIndex < 0) return;
		int startIndex = actIndex;
		decSeparators();
		LocantList bondStereo = new LocantList();
		LocantList otherStereo = new LocantList();
		while (actIndex > -1 && (tokenList.get(actIndex) instanceof LocantList) && ((LocantList)tokenList.get(actIndex)).getLocant(0) instanceof StereoNumber) {
			if(((StereoNumber)((LocantList)tokenList.get(actIndex)).getLocant(0)).getStereoType() == 1) {
				bondStereo.tryAddLocant((LocantList) tokenList.get(actIndex));
			} else {
				otherStereo.tryAddLocant((LocantList) tokenList.get(actIndex));
			}
			--actIndex;
			// Dashes are skipped only when the token left of the new position is not another
			// locant list.
			if(!(actIndex >  0 && (tokenList.get(actIndex-1) instanceof LocantList)))  {
				decSeparators();
			}
		} 
		if (bondStereo.size() == 0 && otherStereo.size() == 0) {
			actIndex = startIndex;
		} else {
			if (bondStereo.size() != 0) {
				if(canBeStereo(parent)) {
					parent.addStereoLocant(bondStereo);
				} else {
					struc.addStereoLocant(bondStereo);
				}
			}
			if (otherStereo.size() != 0) {
				if (struc.getParent() != null) {
					stereoData.add(struc);
					stereoData.add(otherStereo);
				} else {
					struc.addStereoLocant(otherStereo);
				}
			}
		}
	}

	/**
	 * Returns false for an "oxy" SimpleStructure and for any HeteroAtom.
	 */
	private static boolean canBeStereo(Structure parent) {
		if(parent instanceof SimpleStructure) {
			return !((SimpleStructure)parent).getName().equals("oxy");
		}
		return !(parent instanceof HeteroAtom);
	}



	/**
	 * Only dashes are skipped; spaces and brackets stop it.
	 */
	private void decSeparators() {
		while (actIndex > -1 && (tokenList.get(actIndex) instanceof Separator) && ((Token) tokenList.get(actIndex)).getType() == Separator.DASH) {
			--actIndex;
		}
	}


	/**
	 * Removes an empty first suffix as a side effect. Returns true only if the first suffix has no
	 * locant, has multiplicity 1, has a nonempty value that is not "[O-]" and has no "+", is not
	 * SALT, and is not a "|" suffix followed by a SaltEnding.
	 */
	private boolean canReplaceLocant(Structure struc) {
	    if(struc.suffixCount() > 0 && struc.getSuffix(0).getValue().length() == 0) {
			struc.removeSuffix(0);
		}
		Suffix suffix = (!struc.getSuffixList().isEmpty()) ? struc.getSuffix(0) : null;
		Suffix suffix2 = (struc.getSuffixList().size() > 1) ? struc.getSuffix(1) : null;
		return ((!struc.getSuffixList().isEmpty() && (suffix.getLocant() == null || suffix.getLocant().size() == 0) && (suffix.getMultiplicity() == 1) && suffix.getValue().equals("[O-]") == false && suffix.getValue().length() > 0 && (suffix.getValue().indexOf("+")) < 0 && (suffix.getType() != Suffix.SALT) && !(  (suffix.getValue().indexOf("|")) > -1 && (suffix2 instanceof SaltEnding))));
	}

	/**
	 * A structure with no parent that still carries a locant in a parent has that locant moved
	 * onto its first suffix, when canReplaceLocant accepts that suffix.
	 */
	private void replaceLocantsInStructure(Structure struc) {
		if (struc == null) return;
		if (struc.suffixCount() > 0 && (struc.getSuffix(0).getValue()).equals("")) {
			struc.removeSuffix(0);
		}
		if (struc.getParent() == null && struc.getLocantInParent() != null && canReplaceLocant(struc)) {
		    LocantList locants = struc.getLocantInParent();
			struc.getSuffix(0).setLocant(locants);
			struc.setLocantInParent((LocantList) null);
		}
	}

}
