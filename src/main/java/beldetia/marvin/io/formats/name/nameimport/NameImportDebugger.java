/*
 * Runs the systematic name pipeline on one fixed name and prints each stage: the lexer's tokens as
 * a tab-separated table, the structure the parser core builds from those tokens, then the
 * resulting molecule as CXSMILES.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.marvin.io.formats.name.nameimport.lex.IUPACLexer;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class NameImportDebugger {
	/**
	 * The four columns are the token's string form, its class name cut after the last dot (for
	 * example "Token"), its value and its type text.
	 */
	private static String[] getTokenInfo(Token t) {
		String[] info = new String[4];
		
		info[0] = t.toString();
		info[1] = t.getClass().toString();
		int dotPos = info[1].lastIndexOf('.');
		info[1] = info[1].substring(dotPos + 1);
		info[2] = t.getValue();
		info[3] = t.getTypeInString();
		return info;
		
	}
	public static void main(String[] args) {
		String name = "3,4-dichloro-1H-isochromen-1-one";
		System.out.println("Name: " + name);
		
		IUPACLexer lex = new IUPACLexer();


		ArrayList tokenList = lex.parseName(name);
		String[] info;
		for (int j = 0; j < tokenList.size(); ++j) {
			info = getTokenInfo((Token) tokenList.get(j));
			for (int i = 0; i < info.length; ++i) {
				System.out.print(info[i] + "\t");
				// Short cells get a second tab so the columns stay roughly aligned.
				if (info[i].length() < 8)
					System.out.print("\t");
			}
			System.out.println();
		}
		
		System.out.println();
		System.out.println();		
		
		
		Structure struc = IUPACParserCore.parseTokens(tokenList);
		
		struc.print();
		
		Molecule molecule = struc.getMolecule();
		System.out.println(molecule.toFormat("cxsmiles"));
		
		
	}
}
