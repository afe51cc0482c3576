/*
 * Splits a molecule into known 3D fragments and maps each fragment's atoms onto the molecule's
 * atoms. The constructors clone the input and load a FragmentMine library once, shared by every
 * instance. findFragments looks up centres (atoms with five or more neighbours) and SSSR rings in
 * that library and groups the hits per fragment in targetVec. It then records, for each molecule
 * atom, which fragments and fragment positions cover it. retrieveFragments runs findFragments when
 * needed, transposes each 3D fragment's conformer coordinates and extends every match to
 * neighbouring atoms, pairing them in connection-table order.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.BitSet;
import java.util.Vector;

public class FragmentDistributor {
  /**
   * This is evaluated during field initialization, before any constructor body, so every path
   * below is rooted at getBeldetiaLib().
   */
  String CXLib=getBeldetiaLib();
  /**
   * All four paths are built from CXLib when the object is created; centerPath, ringPath and
   * chainPath are not read anywhere in this class.
   */
  public final String fragmentPath=CXLib+File.separator+"fragments",
      centerPath=CXLib+File.separator+"fragments"+File.separator+"centers",
      ringPath=CXLib+File.separator+"fragments"+File.separator+"rings",
      chainPath=CXLib+File.separator+"fragments"+File.separator+"chains";
  
  /**
   * One SearchTarget per distinct fragment; each SearchTarget's matchVec lists every int[] match
   * of that fragment in the molecule.
   */
  public Vector targetVec=null;
  /**
   * Indexed by molecule atom; each element is an int[2] {index into targetVec, fragment atom
   * index} for every match covering that atom.
   */
  Vector[] fragIndexVec=null;
  /**
   * Indexed by molecule atom; bit t is set when any match of targetVec entry t covers the atom.
   */
  BitSet[] atomInFrag=null;
  Vector retVec=null;
  /**
   * Static, so the fragment library is read from disk once per class load and shared by all
   * instances; collect mode adds new fragments to this shared library.
   */
  public static FragmentMine fragmentMine=null;
  public Molecule m=null;
  public myMolecule myM=null;
  public int[][] cTab=null; // connection table.
  public int[][] bTab=null; // bond table.
  long lastTime;
  boolean molDump=false;
  boolean collectFragments=false;
  
  public FragmentDistributor(Molecule m) {
    init(m);
  }
  
  public FragmentDistributor(Molecule m, boolean collectFragments) {
    this.collectFragments=collectFragments;
    init(m);
  }
  
  public FragmentDistributor(myMolecule myM) {
    this.myM=myM;
    init(this.myM.getOriginalMolCopy());
  }
  
  public FragmentDistributor(myMolecule myM, boolean collectFragments) {
    this.collectFragments=collectFragments;
    this.myM=myM;
    init(this.myM.getOriginalMolCopy());
  }
  
  void init(Molecule m) {
    boolean reportFlag=false;
    lastTime=System.currentTimeMillis();
    // Later steps use the result of cloneMolecule and tables taken from it, not the molecule that
    // was passed in.
    this.m=m.cloneMolecule();
    cTab=this.m.getCtab();
    bTab=this.m.getBtab();
    
    // Only the instance that loads the shared library sets reportFlag, so the timing line is
    // printed just once.
    if (fragmentMine==null) {
      reportFlag=true;
      System.err.println("Common fragments read in Distributor initialization from "+fragmentPath);
      fragmentMine=new FragmentMine(fragmentPath);
      System.err.println("Total number of fragments is:"+fragmentMine.fragVec.size());
    }
    
    if (reportFlag)
      System.err.println("FragmentDistributor initialization done in "+
                         (System.currentTimeMillis()-lastTime)+" ms.");
  }

  /**
   * Matches are grouped by reference equality of match.match: a second hit of the same fragment
   * adds its matchList to the existing entry. Otherwise the new target gets a fresh matchVec and
   * is appended.
   */
  void addToTarget(FragmentMine.SearchTarget match) {
    boolean matchFlag=false;
    
    for (int i=0; i<targetVec.size(); i++) {
      FragmentMine.SearchTarget target=(FragmentMine.SearchTarget)targetVec.elementAt(i);

      if (target.match==match.match) {
        target.matchVec.addElement(match.matchList);
        matchFlag=true;
      }
    }
    if (!matchFlag) {
      match.matchVec=new Vector();
      match.matchVec.addElement(match.matchList);
      targetVec.addElement(match);
    }
  }
  
  /**
   * In a matchList, position i is a fragment atom and matchList[i] is the molecule atom it maps
   * to; negative values mark unmapped positions and are skipped.
   */
  void fillAtomFlags(int targetIndex, FragmentMine.SearchTarget target) {
    for (int j=0; j<target.matchVec.size(); j++) {
      int[] matchList=(int[])target.matchVec.elementAt(j);
      
      for (int i=0; i<matchList.length; i++) if (matchList[i]>=0) {
        int[] flag=new int[2];
        
        flag[0]=targetIndex;
        flag[1]=i;
        fragIndexVec[matchList[i]].addElement(flag);
        atomInFrag[matchList[i]].set(targetIndex);
      }
    }
  }
  
  public void findFragments() throws CloneNotSupportedException {
    System.err.println("Enter findFragments.");
    lastTime=System.currentTimeMillis();
    targetVec=new Vector();
    // Both per-atom arrays are rebuilt on each call, and fillAtomFlags at the end relies on them
    // having one entry per atom.
    fragIndexVec=new Vector[m.getAtomCount()];
    atomInFrag=new BitSet[m.getAtomCount()];
    
    for (int i=0; i<m.getAtomCount(); i++) {
      fragIndexVec[i]=new Vector();
      atomInFrag[i]=new BitSet();
    }
    
    // Atoms with five or more neighbours serve as single-atom centre queries; a centre hit is kept
    // only if its fragment molecule is 3D.
    for (int i=0; i<m.getAtomCount(); i++) if (cTab[i].length>=5) {
      FragmentMine.SearchTarget target=
          fragmentMine.findFragment(this.m, new int[]{i});
      
      if (target!=null && target.match.mol.getDim()==3) {
        addToTarget(target);
      } else if (collectFragments && target==null) {
        fragmentMine.addFragment(this.m, new int[]{i});
        target=fragmentMine.findFragment(this.m, new int[]{i});
        if (target==null) System.err.println("FragmentMine (center) error.");
        else if (target.match.mol.getDim()==3) addToTarget(target);
      }
    }
    
    System.err.println("Geting SSSR.");
    int[][] rings=m.getSSSR();
    
    for (int i=0; i<rings.length; i++) {
      FragmentMine.SearchTarget target=fragmentMine.findFragment(this.m, rings[i]);

      // Collect mode only adds rings with fewer than 8 atoms; unlike centres, ring hits are added
      // without a dimension check.
      if (collectFragments && target==null && rings[i].length<8) {
        if (fragmentMine.addFragment(this.m, rings[i]))
          target=fragmentMine.findFragment(this.m, rings[i]);
        else System.err.println("FragmentMine consistency error.");
      
        if (target==null) System.err.println("FragmentMine (ring) error.");
      } 
      
      if (target!=null) {
        if (molDump) {
          ErrPrint.errPrint("Next fragment:", target.match.mol);
          ErrPrint.errPrintAtomList("SSSR:",rings[i]);
          ErrPrint.errPrintAtomList("matchList:",target.matchList);
        }
        addToTarget(target);
      }
    }
    
    // Flags are filled only after all targets exist, because the int[2] entries and bits refer to
    // final positions in targetVec.
    for (int i=0; i<targetVec.size(); i++) {
      fillAtomFlags(i, (FragmentMine.SearchTarget)targetVec.elementAt(i));
    }
    
    System.err.println("FragmentDistributor.FindFragments done in "+
                         (System.currentTimeMillis()-lastTime)+" ms.");
  }

  public Vector retrieveFragments() throws CloneNotSupportedException {
    int i, j;
    Molecule m=this.m;
    
    if (retVec!=null) return retVec;
    // Lazily runs the search, so a caller can go straight to retrieveFragments after construction.
    if (targetVec==null) findFragments();
    lastTime=System.currentTimeMillis();
    if (molDump) ErrPrint.errPrint("Original molecule:", m);
    int[][] cTab=this.cTab;
    
    // Built in a local: a call that throws leaves no empty result cached in the field.
    Vector retVec=new Vector();

    for (int targetCnt=0; targetCnt<targetVec.size(); targetCnt++) {
      FragmentMine.SearchTarget fragment=
          (FragmentMine.SearchTarget)targetVec.elementAt(targetCnt);
      Molecule mFrag=fragment.match.mol;
      
      if (molDump) ErrPrint.errPrint("Fragment #"+targetCnt+":", mFrag);
      
      if (mFrag.getDim()==3) {
        // Fragments that are not 3D are skipped, since only those are expected to carry this
        // conformer descriptor.
        double[][][] tempCrd=((ConformersDescriptor)
          mFrag.properties().get("Clean3DConformersDescriptor"))
            .getCoords();
        /* Conformers separated to have matrix [atomN][confN][3]! */
        double[][][] crdConfAt=new double[tempCrd[0].length][tempCrd.length][3];
        
        // Transposes [conformer][atom][3] into [atom][conformer][3]; for example, 2 conformers of
        // 6 atoms (2×6×3) become 6×2×3. tempCrd[0] needs at least one conformer.
        for (i=0; i<tempCrd[0].length; i++)
          for (j=0; j<tempCrd.length; j++)
            for (int x=0; x<3; x++)
              crdConfAt[i][j][x]=tempCrd[j][i][x];

        int[][] cTabTgt=mFrag.getCtab();

        for (int ii=0; ii<fragment.matchVec.size(); ii++) {
          int[] origMatchList=(int[])fragment.matchVec.elementAt(ii);
          // Works on a clone, so the side-chain extension below can rewrite the mapping without
          // changing the stored match in matchVec.
          int[] matchList=(int[])origMatchList.clone();
          
          for (i=0, j=0; i<matchList.length; i++) 
              if (matchList[i]>=0) j++; // find mapped atoms
          
          // frArray takes the j mapped molecule atoms; molArray is sized for the unmapped fragment
          // positions that the side-chain step may fill.
          int[] frArray=new int[j];
          int[] molArray=new int[matchList.length-j];          
          BitSet inFrag=new BitSet(mFrag.getAtomCount());
          BitSet inMol=new BitSet(m.getAtomCount());

          for (i=0, j=0; i<matchList.length; i++) if (matchList[i]>=0) {
            frArray[j]=matchList[i];
            inFrag.set(i);
            inMol.set(matchList[i]);
            j++;
          }

          // add side chains from original molecule to mapping
          for (i=0, j=0; i<origMatchList.length; i++) 
            if (origMatchList[i]>=0) {
              // fragList holds the molecule neighbours of the mapped molecule atom, and molList
              // holds the fragment neighbours of fragment atom i.
              int[] fragList=cTab[matchList[i]];
              int[] molList=cTabTgt[i];
              int mm, ff;

              // Steps through both neighbour lists in parallel, skipping entries that are already
              // mapped on their side, and pairs the next unmapped fragment neighbour with the next
              // unmapped molecule neighbour.
              for (mm=0, ff=0; mm<molList.length && ff<fragList.length;) {
                while (mm<molList.length && inFrag.get(molList[mm])) if (inFrag.get(molList[mm])) mm++;
                while (ff<fragList.length && inMol.get(fragList[ff])) 
                  if (inMol.get(fragList[ff])) ff++;
                if (ff<fragList.length && mm<molList.length) {
                  inFrag.set(molList[mm]);
                  inMol.set(fragList[ff]);
                  // Fragment atom molList[mm] is now mapped to molecule atom fragList[ff], and
                  // both are marked so that later passes do not pair them again.
                  matchList[molList[mm]]=fragList[ff]; // modify mapping
                  molArray[j++]=fragList[ff];
                  ff++; mm++;
                } else if ((ff>=fragList.length && mm<molList.length && !inFrag.get(molList[mm])) ||
                           (mm>=molList.length && ff<fragList.length && !inMol.get(fragList[ff]))) {
                  System.err.println("Error: Fragment/molecule mismatch in FragmentDistributor:");
                  System.err.println("fragList: "+mm);
                  ErrPrint.errPrintAtomList(molList);
                  System.err.println("molList: "+ff);
                  ErrPrint.errPrintAtomList(fragList);
                  ErrPrint.errPrint("Fragment:", mFrag);
                  ErrPrint.errPrint("Molecule:", m);
                  ff++; mm++;
                  throw new UnsupportedOperationException("makeTarget");
                }
              }
            }
        }
      }
    }
    
    System.err.println("FragmentDistributor.retrieveFragments done in "+
                         (System.currentTimeMillis()-lastTime)+" ms.");
    throw new UnsupportedOperationException();
  }
  
  /**
   * Static because the field initializer calls it before any constructor runs; the base directory
   * comes from the user.home system property.
   */
  static String getBeldetiaLib() {
    String userPath=System.getProperty("user.home");
    String sep=File.separator;
    // On systems whose separator is "/", the directory is the hidden ".beldetia". Elsewhere it is
    // "beldetia" under the user home.
    if (sep.equals("/")) return userPath+sep+".beldetia"+sep+"lib";
    return userPath+sep+"beldetia"+sep+"lib";
  }
}
