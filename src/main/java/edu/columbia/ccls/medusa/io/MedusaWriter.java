/*
 * Writes the inputs and results of a boosting run to disk in several formats: serialized state, a
 * MATLAB script of expression matrices, XML and Graphviz descriptions of the rule tree, GML
 * motif–regulator graphs, tab-separated matrices and per-rule text files. The only instance state
 * is a copy of the 1x4 background base probabilities, which createDom places in the XML; every
 * other method works only on its arguments. writeDotGraphical is the one multi-step path: for each
 * PSSM rule it calls createPSSMGif to sample sequences and run an external Perl seqlogo script,
 * then markupPicture to add a coloured caption band, and it points the dot node at the resulting
 * PNG. Most methods turn IOException into RuntimeException, while markupPicture prints it and
 * carries on.
 */
package edu.columbia.ccls.medusa.io;

import cern.colt.bitvector.QuickBitMatrix;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.DoubleMatrix3D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.impl.Matrix2;
import cern.jet.math.Functions;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import edu.columbia.ccls.io.MatrixIO;
import edu.columbia.ccls.medusa.Medusa;
import edu.columbia.ccls.medusa.MedusaConfiguration;
import edu.columbia.ccls.medusa.boosting.Rule;
import edu.columbia.ccls.medusa.sequence.Feature;
import edu.columbia.ccls.medusa.sequence.FeatureReader;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class MedusaWriter 
{
	/**
	 * Shared logger; the three level flags below are read once when the class loads, so later
	 * changes to the logging configuration do not affect them.
	 */
	protected static final Log log=LogFactory.getLog(MedusaWriter.class);
	private final static boolean trace=log.isTraceEnabled();
	private final static boolean debug=log.isDebugEnabled();

	private final static boolean info=log.isInfoEnabled();
	/**
	 * Background probabilities as one row of four columns, read by createDom in column order 0 to
	 * 3 as the A, C, G and T attributes.
	 */
	private final Matrix2 pbg;
	/**
	 * Platform path separator, used to join directory and file names and, in createPSSMGif, to
	 * decide whether the Perl command line quotes its paths.
	 */
	static final String slash=File.separator;
	
	/**
	 * Accepts only a 1x4 matrix and keeps a copy, so later changes to the caller's matrix do not
	 * reach the XML that createDom writes.
	 */
	public MedusaWriter(final Matrix2 pbg)
	{
		if(null==pbg)
		{
			throw new NullPointerException("pbg must not be null.");
		}
		if(pbg.rows()!=1||pbg.columns()!=4)
		{
			throw new IllegalArgumentException("pbg must be 1x4 matrix.");
		}
		this.pbg = pbg.copy();
	}
	
	/**
	 * Encodes the image as JPEG at quality 1.0, the highest the encoder offers, with the baseline
	 * flag set; any existing file is overwritten.
	 */
	public void saveImage(BufferedImage image,String filename) throws IOException
	{
		if(null==image)
		{
			throw new NullPointerException("Must pass a valid image to saveImage");
		}
		if(null==filename)
		{
			throw new NullPointerException("Must pass a file name to saveImage");
		}
		// Only the file stream is closed here, and the encoder writes through the
		// BufferedOutputStream wrapped around it.
		FileOutputStream fout=new FileOutputStream(filename);
		JPEGImageEncoder encoder=JPEGCodec.createJPEGEncoder(new BufferedOutputStream(fout));
		JPEGEncodeParam param=encoder.getDefaultJPEGEncodeParam(image);
		param.setQuality(1.0f, true);
		encoder.encode(image,param);
		fout.close();
	}
	
	/**
	 * Serializes five objects one after another: rules, background probability, scores, test
	 * matrix and train matrix. Code that reads the file must read them back in the same order and
	 * as the same types.
	 */
	public void saveState(final Medusa m,final String outputPath)
	{
		try
		{
			FileOutputStream fos=new FileOutputStream(outputPath);
			ObjectOutputStream oos=new ObjectOutputStream(fos);
			oos.writeObject(m.getRules());
			oos.writeObject(m.getBgroundProbability());
			oos.writeObject(m.getScores());
			oos.writeObject(m.getTestMatrix());
			oos.writeObject(m.getTrainMatrix());
			oos.flush();
			oos.close();
		}
		catch (FileNotFoundException e) 
		{
			throw new RuntimeException(e);		
		} 
		catch (IOException e) 
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Writes a MATLAB function file that, when run with a file name f, defines pexp, cexp, the
	 * target and regulator name cell arrays and heldout_exp, then saves them all into f.
	 */
	public void convertToMatlabInput(MedusaConfiguration config,String outfile){
		
		try{
		
			// The "0" pattern rounds each value to a whole number using DecimalFormat's default
			// half-even rounding, so 2.5 is written as "2", 3.5 as "4" and -1.2 as "-1".
			DecimalFormat fmt = new DecimalFormat("0");
			FileWriter fstream = new FileWriter(outfile);
			fstream.write("function generateMedusa(f)\n\n");
			fstream.write("pexp = [");
			StringBuilder sb=new StringBuilder();
			Matrix2 pexp = config.getPexp();
			// Each matrix row becomes one MATLAB row: values are separated by spaces and the row
			// ends with ";\n". A 2x3 matrix therefore produces "1 2 3;\n4 5 6;\n" between the
			// brackets.
			for (int i = 0; i < pexp.rows(); i++) {
				for (int j = 0; j < pexp.columns(); j++){
					sb.append(fmt.format(pexp.getQuick(i,j)));
					if(j==pexp.columns()-1){
						sb.append(";\n");
					}
					else{
						sb.append(" ");
					}
				}
			}
			fstream.write(sb.toString());			
			fstream.write("];\n");
			// Clears the builder so that the cexp rows are not written after the pexp rows a
			// second time.
			sb.setLength(0);
			fstream.write("cexp = [");
			Matrix2 cexp = config.getCexp();
			for (int i = 0; i < cexp.rows(); i++) {
				for (int j = 0; j < cexp.columns(); j++){
					sb.append(fmt.format(cexp.getQuick(i,j)));
					if (j==cexp.columns()-1){
						sb.append(";\n");
					}
					else{
						sb.append(" ");
					}
				}
			}
			fstream.write(sb.toString());
			fstream.write("];\n");

			// Write target names
			fstream.write("targets_names={");
			for (String s : config.getTargets_names()){
				// Each name is put inside single quotes with no escaping, so a name that contains
				// a quote changes the MATLAB syntax.
				fstream.write("\'" + s + "\' ");
			}
			fstream.write("};\n");
			
			// Write regulator names
			fstream.write("parents_names={");
			for (String s : config.getRegulatorNames()){
				fstream.write("\'" + s + "\' ");
			}
			fstream.write("};\n");
			
			// Write heldout type
			if(config.getHeldoutType().equals("random")){
				// Percent is turned into a fraction, so a held-out percent of 10 writes
				// "heldout_exp=0.1;".
				fstream.write("heldout_exp=" + 0.01*config.getHeldoutPercent() + ";\n");
			}
			if(config.getHeldoutType().equals("experiments")){
				fstream.write("heldout_exp=[");
				// For the experiments hold-out, the listed experiment indices are written as they
				// are into a MATLAB row vector.
				for ( int i : config.getHeldoutExperiments()){
					fstream.write(i + " ");
				}
				fstream.write("];\n");
			}
			if(config.getHeldoutType().equals("genes")){
				// The stream is closed before the throw, so the partly written script stays on
				// disk; the IllegalArgumentException is not caught by the IOException handler
				// below and reaches the caller unwrapped.
				fstream.close();
				throw new IllegalArgumentException("MatLab MEDUSA cannot hold out genes.");
			}
			

			// Build save statement
			fstream.write("\nsave(f,'cexp', 'pexp', 'targets_names', 'parents_names', 'heldout_exp');\n");
			fstream.write("end\n");
			
			//Close the output stream
			fstream.close();
			
		}catch (IOException e) {
			throw new RuntimeException(e);
		}				
		
	}
	
	/**
	 * Builds the XML tree for writeRules: one root "medusa" element with the score and background
	 * probabilities, then one "rule" element per rule in list order, each with a regulator child
	 * and a motif child.
	 */
	private Document createDom(ArrayList<Rule> rules, double rscore){	
		Document retval;
		// The pattern keeps at least one and at most four decimals, for example 2 becomes "2.0",
		// 0.5 becomes "0.5" and 0.123456 becomes "0.1235".
		DecimalFormat fmt = new DecimalFormat("##0.0###");

		
		retval=DocumentFactory.getInstance().createDocument();
		Element root=retval.addElement("medusa");
		Element pbgElem=root.addElement("pbg");
		root.addAttribute("root_score",fmt.format(rscore));
		pbgElem.addAttribute("A",fmt.format(pbg.get(0,0)));
		pbgElem.addAttribute("C",fmt.format(pbg.get(0,1)));
		pbgElem.addAttribute("G",fmt.format(pbg.get(0,2)));
		pbgElem.addAttribute("T",fmt.format(pbg.get(0,3)));
		for(Rule rule : rules){
			Element ruleElem=root.addElement("rule");
			ruleElem.addAttribute("rule_id",Integer.toString(rule.getRuleId()));
			ruleElem.addAttribute("parent_rule_id",Integer.toString(rule.getParentRuleId()));
			ruleElem.addAttribute("test_loss",fmt.format(rule.getTestLossForIter()));
			ruleElem.addAttribute("train_loss",fmt.format(rule.getTrainLossForIter()));
			Element regulatorElem=ruleElem.addElement("regulator");
			regulatorElem.addAttribute("regulator_name", rule.getRegulatorName());
			regulatorElem.addAttribute("regulator_value",Integer.toString(rule.getRegulatorValue()));
			Element motifElem=ruleElem.addElement("motif");
			Feature f=rule.getFeature();
			motifElem.addAttribute("motif_type",Integer.toString(f.getType()));
			motifElem.addAttribute("motif_source",Integer.toString(f.getSource()));
			motifElem.addAttribute("motif_internal",Double.toString(f.getInternal()));
			motifElem.addAttribute("score",fmt.format(rule.getPredictionScore()));
			motifElem.addAttribute("gapslack",Integer.toString(f.getGapSlack()));
			// A motif without a PSSM is described by its name, built from its internal value and
			// type. A PSSM motif instead gets the literal value "PSSM", its threshold and a "p"
			// child holding the matrix.
			if(f.getPssm()==null)
			{
				motifElem.addAttribute("motif_value",Feature.getName(rule.getFeature().getInternal(),rule.getFeature().getType()));
			}
			else
			{
				motifElem.addAttribute("motif_type",Integer.toString(f.getType()));
				motifElem.addAttribute("motif_value","PSSM");
				motifElem.addAttribute("threshold", fmt.format(rule.getThreshold()));
				Matrix2 pssm=new Matrix2(f.getPssm());
				Element p=motifElem.addElement("p");
				StringBuffer sb=new StringBuffer();
				// The matrix is written row by row: values in a row are separated by spaces and
				// rows by colons, so a 4x2 PSSM becomes "a b:c d:e f:g h".
				for(int i=0;i<pssm.rows();i++)
				{
					for(int j=0;j<pssm.columns();j++)
					{
						sb.append(fmt.format(pssm.get(i,j)));
						if(j<pssm.columns()-1)
						{
							sb.append(" ");
						}
					}
					if(i<pssm.rows()-1)					
					{
						sb.append(":");
					}
				}
				p.setText(sb.toString());
			}
		}
		return retval;
	}
	
	//TODO factor out 1001
	public void createPSSMGif(Matrix2 pssm, String path, String filename, String scriptPath){
		
		//Set the number of random bases to generate
		final int numBases = 1001;
		// Each PSSM column is one position of the motif, and each generated line of the sequence
		// file holds one sampled base per position.
		int rCols = pssm.columns();
		// The seqlogo output path has no extension added here; writeDotGraphical passes "pssmN"
		// and then expects the image at pssmN.gif.
		String bFile = path + slash + filename;
		String sLogoInputsFilename = path + slash + filename + ".txt";
		
		try {
			
			// Create a new file
			FileWriter fstream = new FileWriter(sLogoInputsFilename);
			
			//Convert the PSSM column sums into a cumulative sum
			Matrix2 cS = pssm.cumsum(1);

			for ( int i = 0; i < numBases; i++ ){
				
				// For each column of the PSSM
				for ( int j = 0; j < rCols; j++ ){

					//Sample a random number
					double rNum = Math.random();
					// Inverse-CDF sampling: the first row whose cumulative value is above the
					// uniform draw is taken as the base. With cumulative values 0.1, 0.3, 0.6 and
					// 1.0 and a draw of 0.45, rows 2 and 3 qualify, and row 2 gives G.
					Matrix2 idx = cS.getCol(j).findGT(rNum);
					// If no cumulative value exceeds rNum (for example, when a column sums to
					// slightly below 1), the first row that reaches the column's total, the last
					// base with any weight, is used instead.
					int base = (int) ((idx.rows()==0)? ((Matrix2) cS.getCol(j).assign(Functions.neg)).min()[1] : idx.getQuick(0, 0)); 
					// Rows 0 to 3 map to A, C, G and T; any other row index writes nothing, which
					// leaves that line shorter.
					if ( base == 0 ){
						fstream.write('A');
					}else{
						if ( base == 1 )
						{
							fstream.write('C');
						}
						else if ( base == 2 )
						{
							fstream.write('G');
						}
						else if ( base == 3 )
						{
							fstream.write('T');
						}
					}
				}
				fstream.write("\n");
			}
			
			//Close the output stream
			fstream.close();

			//Make a system call to the Perl SeqLogo algorithm
			String cmd = slash.equals("\\") ?
                "perl "+"\""+scriptPath+"\""+" -F GIF -f "+"\""+sLogoInputsFilename+"\""+" -k 1 -o "+"\""+bFile+"\""+" -a -c -n -Y"
                : "perl "+scriptPath+" -F GIF -f "+sLogoInputsFilename+" -k 1 -o "+bFile+" -a -c -n -Y";
			// The error stream is read to its end before waitFor, so the script cannot block on a
			// full stderr pipe while this thread waits for it to exit.
			Runtime rT = Runtime.getRuntime();
            Process rP = rT.exec ( cmd );

            InputStreamReader isr = new InputStreamReader(rP.getErrorStream());
            BufferedReader in = new BufferedReader ( isr );
            String line=null;
            String inputLine = "";

            int exitVal = 0;
            while ((line = in.readLine()) != null) {
                inputLine = inputLine + line;
            }	

            try
            {
                exitVal = rP.waitFor();
                // When the exit code is not zero, the collected stderr text is printed and the
                // sampled sequence file is kept for inspection. It is deleted only after a
                // successful run.
                if ( exitVal != 0 )
                {
                	System.out.println("ERROR in call to Perl seqlogo file:");
		    		System.out.println(inputLine);
                }
            }
            catch (final InterruptedException e)
            {
            	// Interruption while waiting is turned into an unchecked exception that carries a
            	// message but not the cause.
            	throw new RuntimeException("Error running seqlogo perl script");
            }

            if ( exitVal == 0 )
            {
            	File d = new File ( sLogoInputsFilename );
                d.delete();
            }


            
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		
		
	}
	
	/**
	 * Adds the chosen experiment slices of the three-dimensional matrix element by element into a
	 * rows-by-columns matrix, then sets every positive sum to 1. For example, entries 1 and 2 in
	 * two chosen slices give 3, which becomes 1. Zero and negative sums are left unchanged.
	 */
	public Matrix2 getGRByExperiments(DoubleMatrix3D goe, int[] experiments)
	{
		Matrix2 retval = new Matrix2(goe.rows(),goe.columns());
		
		for(int i = 0; i < experiments.length; ++i){
				retval.assign(goe.viewSlice(experiments[i]), Functions.plus); 
		}
		
		//Make binary
		for ( int i = 0; i < retval.rows(); i ++ ){
			for ( int j = 0; j < retval.columns(); j ++ ){
				if ( retval.getQuick(i,j) > 0 ){
					retval.setQuick(i,j,1.0);
				}
			}
		}
		
		return retval;
		
	}	
	
	/**
	 * Maps each rule to the position of its regulator name in rNames, and the result keeps the
	 * order of the rules. If a name appears more than once in rNames, its last index wins. A rule
	 * whose regulator is not in rNames gets a null from the map, and unboxing that null throws
	 * NullPointerException.
	 */
	public int[] getRegulatorsInRules(ArrayList<Rule> rules , String[] rNames){
		
		if ( rNames == null ){
			throw new NullPointerException("Cannot pass null list of rNames");
		}
		
		HashMap<String,Integer> map = new HashMap<String,Integer>();
		for(int i = 0; i < rNames.length; ++i){
			map.put(rNames[i],i);
		}

		int[] retval = new int[rules.size()];
		for(int i = 0; i < rules.size(); ++i){
			retval[i] = map.get(rules.get(i).getRegulatorName());
		}
		
		return retval;
	}

	/**
	 * Reads an image and writes it as PNG with a 45-pixel caption band added above it. The band is
	 * filled with one colour when updown is 1 (UP) and another for any other value (DOWN), and the
	 * rule number, regulator name and direction are written on it in white.
	 */
	void markupPicture(String infile, String outfile, String regname, int updown, int rnum)
	{
		File f = new File ( infile );
		BufferedImage oi;
		
		try {
			
			oi = ImageIO.read(f);
			
			int height = oi.getHeight();
			int width = oi.getWidth();
			// Height of the caption band; the copied image is shifted down by this amount, and the
			// band is filled one pixel row at a time up to it.
			int ah = 45;
			
			BufferedImage mi = new BufferedImage(width,height+ah,BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = mi.createGraphics();
			
			g2d.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setBackground ( Color.WHITE );
			g2d.setFont(new Font("Arial",Font.BOLD,16));
			// Clearing the whole new image to white makes any pixel that is not copied or drawn
			// white.
			g2d.clearRect(0,0,width,height+ah);
						
			//Copy over the image
			for ( int i = 0; i < height; i ++ ){
				for ( int j = 0; j < width; j ++ ){
					mi.setRGB(j, i+ah, oi.getRGB(j, i));
				}
			}
			
			//Draw the barrier
			g2d.drawLine(0,ah,width,ah);
			
			Color duC = new Color(0xfe3300);
			Color ddC = new Color(0x00c900);
			String updown_str;
		
			if (updown == 1){
				updown_str = "is UP";
				g2d.setColor(duC);
				for (int i = 0; i < ah; i++)
				{
					g2d.drawLine(0, i, width, i);
				}
				g2d.setColor ( Color.WHITE);
			}
			else{
				updown_str = "is DOWN";
				g2d.setColor(ddC);
				for (int i = 0; i < ah; i++)
				{
					g2d.drawLine(0, i, width, i);
				}
				g2d.setColor ( Color.WHITE);
			}
			
			// Names shorter than 19 characters fit on one line together with the rule number and
			// the direction.
			if(regname.length()<19)
			{
				StringBuilder sb=new StringBuilder();
				sb.append("(");
				sb.append(Integer.toString(rnum));
				sb.append(") ");
				sb.append(regname);
				sb.append(" ");
				sb.append(updown_str);
				g2d.drawChars(sb.toString().toCharArray(),0,sb.length(), 5, 15);
			}			
			else
			{
				// Long names are wrapped over several lines
				int ix=Math.min(24,regname.length());
				int yval=15;
				StringBuilder sb=new StringBuilder();
				sb.append("(");
				sb.append(Integer.toString(rnum));
				sb.append(") ");
				sb.append(regname.substring(0,ix));
				g2d.drawChars(sb.toString().toCharArray(),0,sb.length(), 5, yval);
				int last=ix;
				while(ix<regname.length())
				{
					last=ix;
					ix+=23;
					yval+=15;
					if(ix>regname.length())
					{
						String sub=regname.substring(last);
						g2d.drawChars(sub.toCharArray(),0,sub.length(), 25, yval);
					}
					else
					{
						String sub=regname.substring(last,ix);
						g2d.drawChars(sub.toCharArray(),0,sub.length(), 25, yval);
					}
				}
				sb=new StringBuilder();
				sb.append(updown_str);
				g2d.drawChars(sb.toString().toCharArray(),0,sb.length(), 25, yval+15);
			}
			ImageIO.write(mi, "png", new File(outfile));
		} catch (IOException e) {
			// A read or write failure is printed and not rethrown, so the caller gets no exception
			// and no output file is written.
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Builds a consensus string with one letter per column by choosing the row with the largest
	 * value, with rows 0 to 3 read as A, C, G and T. Because the comparisons are strict, a tie
	 * keeps the earlier letter: a column of 0.4, 0.4, 0.1 and 0.1 gives A.
	 */
	private String maxlikelihoodPssm(final double[][] pssm)
	{
		StringBuffer sb=new StringBuffer();
		Matrix2 m=new Matrix2(pssm);
		for(int i=0;i<m.columns();i++)
		{
			double val=m.getQuick(0,i);
			String ch="A";
			if(m.getQuick(1,i)>val)
			{
				val=m.getQuick(1,i);
				ch="C";
			}
			if(m.getQuick(2,i)>val)
			{
				val=m.getQuick(2,i);
				ch="G";
			}
			if(m.getQuick(3,i)>val)
			{
				val=m.getQuick(3, i);
				ch="T";
			}
			sb.append(ch);
		}
		return(sb.toString());
	}
	
	/**
	 * Formats a four-row PSSM as text, with values in a row separated by tabs and each row ending
	 * in a newline. Values use Double.toString, so no rounding is applied; writeRulesForMatlab
	 * writes this to the per-rule pssm files.
	 */
	private String pssmToString(double[][] pssm)
	{
		StringBuffer sb=new StringBuffer();
		if(pssm==null||pssm.length!=4||pssm[0].length<1)
		{
			throw new IllegalArgumentException("Not a pssm");
		}
		for(int i=0;i<pssm.length;i++)
		{
			for(int j=0;j<pssm[0].length;j++)
			{
				if(j>0)
				{
					sb.append("\t");
				}
				sb.append(pssm[i][j]);
			}
			sb.append("\n");
		}
		return(sb.toString());
	}
	
	/**
	 * Writes one feature name per matrix row. Each name is rebuilt from the row's internal-value
	 * and type columns in the same way as motifs_names.txt in writeRulesForMatlab.
	 */
	public void writeFeatureNamesToFile(Matrix2 features, String outfile)
	{
		FileWriter o=null;
		try
		{
			o=new FileWriter(outfile);
			for(int j=0;j<features.rows();j++)
			{
				double internal=features.getQuick(j,FeatureReader.ML_INTERNAL);
				int type=(int)features.getQuick(j,FeatureReader.ML_TYPE);
				String name=Feature.getName(internal,type);
				o.write(name+"\n");
			}
			o.close();
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public static void writeMatrixToFile(DoubleMatrix2D matrix, String outfile)
	{	
		FileWriter fstream=null;
		
		try {
		
			// Rounds to at most three decimals and drops trailing zeros, so 3.14159 is written as
			// "3.142" and 2.0 as "2"; cells are separated by tabs and rows end with newlines.
			DecimalFormat fmt = new DecimalFormat("####0.###");
			fstream = new FileWriter(outfile);
			for (int i = 0; i < matrix.rows(); i++) {
				for (int j = 0; j < matrix.columns(); j++){
					fstream.write(fmt.format(matrix.getQuick(i,j)));
					if (j==matrix.columns()-1){
						fstream.write("\n");
					}
					else{
						fstream.write("\t");
					}
				}
			}
			fstream.close();
		}catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Writes the bit matrix as tab-separated 0/1 text, one line per row.
	 */
	public void writeMatrixToFile(QuickBitMatrix matrix, String outfile)
	{	
		FileWriter fstream=null;
		
		try {		

			fstream = new FileWriter(outfile);
			StringBuilder sb=new StringBuilder();
			for (int i = 0; i < matrix.rows(); i++) {
				for (int j = 0; j < matrix.columns(); j++){
					if(matrix.get(i,j))
					{
						sb.append("1");
					}
					else
					{
						sb.append("0");
					}
					if (j==matrix.columns()-1){
						sb.append("\n");
					}
					else{
						sb.append("\t");
					}
				}
				// The buffer is flushed to the file after row 0 and then after every 1000th row
				// (1000, 2000, …). The write after the loop sends whatever is left over.
				if(i%1000==0)
				{
					fstream.write(sb.toString());
					sb.setLength(0);
				}
			}
			fstream.write(sb.toString());
			sb.setLength(0);
			fstream.close();
		}catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Writes each slice as a block of tab-separated rows rounded to whole numbers, with a blank
	 * line after each slice, so a 2-slice matrix gives two blocks.
	 */
	public void writeMatrixToFile(DoubleMatrix3D matrix, String outfile)
	{	
		FileWriter fstream=null;
		
		try {		

			DecimalFormat fmt = new DecimalFormat("0");
			fstream = new FileWriter(outfile);
			
			for (int i = 0; i < matrix.slices(); i++) {
				for (int j = 0; j < matrix.rows(); j++) {
					for (int k = 0; k < matrix.columns(); k++){
						fstream.write(fmt.format(matrix.getQuick(i,j,k)));
						if (k==matrix.columns()-1){
							fstream.write("\n");
						}
						else{
							fstream.write("\t");
						}
					}
				}
				fstream.write("\n");
			}			
			fstream.close();
		}catch (IOException e) {
			throw new RuntimeException(e);
		}
	}	
	
	/**
	 * Builds the XML document through createDom and writes it pretty-printed to fileName. Each
	 * failure step (opening the file, creating the writer, writing) is wrapped in RuntimeException
	 * on its own.
	 */
	public void writeRules(ArrayList<Rule> rules, double rscore, String fileName) 
	{
		Document doc=createDom(rules, rscore);
		OutputFormat prettyPrint=OutputFormat.createPrettyPrint();
		FileOutputStream fstream=null;
		try
		{
			fstream=new FileOutputStream(fileName);
		}
		catch(FileNotFoundException e)
		{
			throw new RuntimeException(e);
		}
		XMLWriter writer=null;
		
		try 
		{
			writer=new XMLWriter(fstream,prettyPrint);
		} 
		catch (UnsupportedEncodingException e) 
		{
			throw new RuntimeException(e);
		}
		try 
		{
			writer.write(doc);
			fstream.close();
		} 
		catch (IOException e) 
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Writes the rule tree as a Graphviz digraph. Every node is named "node" plus its rule id,
	 * rules whose parent id is -1 hang under a fixed "root" node, and each edge is labelled with
	 * the child's prediction score to five decimals, for example 0.123456 becomes "0.12346".
	 */
	public void writeDot(ArrayList<Rule> rules, String outfile)
	{	
		DecimalFormat fmt = new DecimalFormat("0.00000");
		FileWriter fstream=null;
		try
		{
			fstream=new FileWriter(outfile);
			fstream.write("digraph G {\n");
			fstream.write("\troot [fontsize=16 label=\"root\"]\n");
			for(Rule r:rules)
			{
				fstream.write("\tnode"+Integer.toString(r.getRuleId()));
				if(r.getFeature().getPssm()!=null)
				{
					// PSSM nodes take their picture from shapefile pssmN.gif. The six "\n" escapes
					// in the label push the caption text below the picture.
					fstream.write(" [fontsize=16, label=\""+"\\n\\n\\n\\n\\n\\n("+r.getRuleId()+") "+r.getRegulatorName());
					if(r.getRegulatorValue()==1)
					{
						fstream.write(" is UP \"");
					}
					else
					{
						fstream.write(" is DOWN \"");
					}
					fstream.write(" shapefile=\"pssm"+Integer.toString(r.getRuleId())+".gif\"];\n");
				}
				else
				{
					fstream.write(" [fontsize=16, label=\"");
					if(r.getRegulatorValue()==1)
						{
							fstream.write("("+r.getRuleId()+")" +"\\n" +r.getRegulatorName()+" is UP");
						}
					else
					{
						fstream.write("("+r.getRuleId()+")"+"\\n"+r.getRegulatorName()+" is DOWN");
					}
					fstream.write(" "+r.getFeature().getName()+"\"];\n");
				}
			}
			fstream.write("\n");
			// Edges are written in a second pass after all nodes are declared, and a parent id is
			// assumed to match a rule id written above.
			for(Rule r:rules)
			{
				if(r.getParentRuleId()==-1)
				{
					fstream.write("\troot -> node"+Integer.toString(r.getRuleId()));
				}
				else
				{
					fstream.write("\tnode"+Integer.toString(r.getParentRuleId())+" -> node"+Integer.toString(r.getRuleId()));
				}
				fstream.write(" [label=\""+fmt.format(r.getPredictionScore())+"\"];\n");
			}
			fstream.write("}\n");
			fstream.close();
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}
		
	
	/**
	 * Like writeDot, but each PSSM node is drawn from a captioned picture. The logo GIF is made
	 * only if drawDirName/pssmN.gif does not exist yet, so earlier runs are reused; markupPicture
	 * then writes ruleN.png, and the node shows that PNG with an empty label.
	 */
	public void writeDotGraphical(ArrayList<Rule> rules, String drawDirName, String outfileName, String scriptPath){
	
		DecimalFormat fmt = new DecimalFormat("0.00000");
		FileWriter fstream=null;
		String filename = "";
		
		try
		{
			filename = drawDirName + slash + outfileName;
			fstream = new FileWriter(filename);
			
			fstream.write("digraph G {\n");
			fstream.write("\troot [fontsize=16 label=\"root\"]\n");
			for(Rule r:rules)
			{
				String strid = Integer.toString(r.getRuleId());
				fstream.write("\tnode"+ strid);
				if(r.getFeature().getPssm()!=null)
				{
					
					// These paths include drawDirName, so the dot file refers to the images by
					// full path and not by a name relative to the dot file.
					String pssmImageFile = drawDirName + slash + "pssm" + strid + ".gif";
					String markedPssmImageFile = drawDirName + slash + "rule" + strid + ".png";
					File f = new File ( pssmImageFile );
					if ( !f.exists() ){
						createPSSMGif ( new Matrix2(r.getFeature().getPssm()), drawDirName, "pssm" + strid, scriptPath );
					}
					markupPicture ( pssmImageFile, markedPssmImageFile, r.getRegulatorName(), r.getRegulatorValue(), r.getRuleId() );
					fstream.write ( " [label=\"\", shapefile=\"" + markedPssmImageFile + "\"];\n");
					
				}
				else
				{
					fstream.write(" [fontsize=16, label=\"");
					if(r.getRegulatorValue()==1)
						{
							fstream.write("("+r.getRuleId()+")" +"\\n" +r.getRegulatorName()+" is UP");
						}
					else
					{
						fstream.write("("+r.getRuleId()+")"+"\\n"+r.getRegulatorName()+" is DOWN");
					}
					fstream.write(" "+r.getFeature().getName()+"\"];\n");
				}
			}
			fstream.write("\n");
			for(Rule r:rules)
			{
				if(r.getParentRuleId()==-1)
				{
					fstream.write("\troot -> node"+Integer.toString(r.getRuleId()));
				}
				else
				{
					fstream.write("\tnode"+Integer.toString(r.getParentRuleId())+" -> node"+Integer.toString(r.getRuleId()));
				}
				fstream.write(" [label=\""+fmt.format(r.getPredictionScore())+"\"];\n");
			}
			fstream.write("}\n");
			fstream.close();
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}		
	
	/**
	 * Writes a GML directed graph that links motifs to regulators. Column i of the matrix is read
	 * as rule i, so its motif comes from rules.get(i), and each entry of ruleRegulatorIndices
	 * picks a row and a regulator name.
	 */
	public void writeMotifHairball(String outfile, String[] regulatorNames,int[] ruleRegulatorIndices, DoubleMatrix2D regulator_target_matrix, ArrayList<Rule> rules){
		
		try {

			if ( regulator_target_matrix == null){
				throw new RuntimeException("Must calculate Gene-Rule matches!");
			}
			
			HashMap<String,Integer> nmap = new HashMap<String, Integer>();
			FileWriter fstream=null;
			fstream = new FileWriter(outfile);
			fstream.write("graph\n[\n\tdirected\t1\n");
			
			//Sum up columns to get nodes that have an edge
			double[] colsums = new double[regulator_target_matrix.columns()];
			// Row and column sums decide which regulators and motifs get nodes: a node is written
			// only when its row or column has a nonzero sum.
			double[] rowsums = new double[regulator_target_matrix.rows()];
			
			double sum = 0.0;
			for (int i = 0; i < regulator_target_matrix.rows(); i++){
				for (int j = 0; j < regulator_target_matrix.columns(); j++){
					double val = regulator_target_matrix.getQuick(i,j);
					colsums[j] += val;rowsums[i] += val;
				}
			}
			
			// Regulator node ids start at columns()+1, after the motif node ids, which are column
			// indices.
			int tmpId = regulator_target_matrix.columns()+1;
			
			
			// Motif nodes use the column index as their id. Columns whose motif has the same label
			// (a PSSM's consensus string or a feature name) share the node of the first such
			// column, because nmap keeps only the first index.
			for (int i = 0;  i < regulator_target_matrix.columns(); i++){

				// Write one node per distinct motif that has an edge
				if ( colsums[i] != 0 ){
					Feature f = rules.get(i).getFeature();
					String nodeName="";
					if ( f.isPssm())
					{
						nodeName = maxlikelihoodPssm(f.getPssm());
					}
					else
					{
						nodeName = f.getName();
					}
					if(!nmap.containsKey(nodeName))
					{
						nmap.put(nodeName, i);
						fstream.write("\tnode\n\t[\n");						
						fstream.write("\t\tid\t"+i+"\n");
						fstream.write("\t\tlabel\t"+"\""+nodeName+"\""+"\n");
						fstream.write("\t\tgraphics\n\t\t[\n");
						fstream.write("\t\t\ttype\t\"ellipse\"\n");
						fstream.write("\t\t\tfill\t\"#E10000\"\n");
						fstream.write("\t\t]\n\t]\n");
					}
				}				
			}
				
			for ( int i = 0;  i < ruleRegulatorIndices.length; i++ ){
				
				// Write one node for each rule regulator that has an edge
				if ( rowsums[ruleRegulatorIndices[i]] != 0 && !nmap.containsKey(regulatorNames[ruleRegulatorIndices[i]]) ){
					fstream.write("\tnode\n\t[\n");
					nmap.put(regulatorNames[ruleRegulatorIndices[i]], tmpId);
					tmpId++;
					// Regulator ids continue after the motif ids: with 5 columns, the first new
					// regulator gets id 6 and the next one 7.
					fstream.write("\t\tid\t"+nmap.get(regulatorNames[ruleRegulatorIndices[i]])+"\n");
					fstream.write("\t\tlabel\t"+"\""+regulatorNames[ruleRegulatorIndices[i]]+"\""+"\n");
					fstream.write("\t\tgraphics\n\t\t[\n");
					fstream.write("\t\t\ttype\t\"box\"\n");
					fstream.write("\t\t\tfill\t\"#000000\"\n");
					fstream.write("\t\t]\n\t]\n");
				}				
			}
			
			// Add edges, each motif-regulator pair once, though a regulator or a motif stands in
			// several rules
			HashSet<String> edges = new HashSet<String>();
			for ( int j = 0;  j < ruleRegulatorIndices.length; j++ ){
				for ( int i = 0;  i < regulator_target_matrix.columns(); i++ ){
					// For each regulator row and each nonzero column, the motif node id is found
					// again by the same label lookup that was used when the nodes were written.
					if ( regulator_target_matrix.get(ruleRegulatorIndices[j], i) != 0 ){
						Feature f = rules.get(i).getFeature();
						int nodeId;
						if(f.isPssm())
						{
							nodeId=nmap.get(maxlikelihoodPssm(f.getPssm()));
						}
						else
						{
							nodeId=nmap.get(f.getName());
						}
						// The key combines the motif node id and the regulator row index, so rules
						// that share both produce only one edge.
						if ( !edges.add(nodeId+" "+ruleRegulatorIndices[j]) ){
							continue;
						}
						fstream.write("\tedge\n\t[\n");
						fstream.write("\t\tsource\t"+ nodeId +"\n");
						fstream.write("\t\ttarget\t"+ nmap.get(regulatorNames[ruleRegulatorIndices[j]]) +"\n");
						fstream.write("\t\tlabel\t\"pd\"\n");
						fstream.write("\t\tgraphics\n\t\t[\n");
						fstream.write("\t\t\twidth\t2\n");
						fstream.write("\t\t\ttype\t\"line\"\n");
						fstream.write("\t\t\tarrow\t\"last\"\n");
						fstream.write("\t\t]\n\t]\n");
					}
				}
			}
	
			fstream.write("]\n");
			fstream.close();
		
		}catch (IOException e) {
			throw new RuntimeException(e);
		}			
		
	}
	
	/**
	 * Writes one line per matrix row: the regulator name, then each gene name whose entry in that
	 * row is nonzero, separated by tabs. A regulator with no targets gets a line with its name
	 * only.
	 */
	public void writeRegToTarget(String fileName, String[] regulatorNames, String[] geneNames, double[][] regulator_target_matrix){
		
		try {

			FileWriter fstream = new FileWriter(fileName);			
			
			for ( int i = 0; i < regulator_target_matrix.length; i++ ){
				fstream.write(regulatorNames[i]);				
				for ( int j = 0; j < regulator_target_matrix[i].length; j++ ){
					
					if(regulator_target_matrix[i][j] != 0 ){
						fstream.append("\t" + geneNames[j]);
					
					}
				}
				//Finish row
				fstream.write("\n");	
			}
			
			//Close the output stream
			fstream.close();
			
		}catch (IOException e) {
			throw new RuntimeException(e);
		}			
		
		
	}
		
	
	/**
	 * Writes the rule tree as a set of plain-text files in outputPath, one value per line, which
	 * are meant to be read side by side.
	 */
	public void writeRulesForMatlab(ArrayList<Rule> rules, String targetNames[], double rootScore, Matrix2 features, 
			QuickBitMatrix regulator_target_matrix, Matrix2 cexp, Matrix2 pexp, String outputPath){

		// The expression matrices are written through the writeMatrixToFile overload that matches
		// their type, rounded as that overload does.
		writeMatrixToFile(cexp, outputPath + slash + "cexp.txt");
		writeMatrixToFile(pexp, outputPath + slash + "pexp.txt");
		
		try {
			FileWriter fsregnames=new FileWriter(outputPath+slash+"parents_names.txt");
			FileWriter fsfeatnames=new FileWriter(outputPath+slash+"motifs_names.txt");
			FileWriter fstnames = new FileWriter(outputPath + slash + "targets_names.txt");						
			
			FileWriter fsscore=new FileWriter(outputPath+slash+"score.txt");
			FileWriter fssplitv=new FileWriter(outputPath+slash+"splitval.txt");
			FileWriter fssplitp=new FileWriter(outputPath+slash+"splitpar.txt");
			FileWriter fssplitm=new FileWriter(outputPath+slash+"splitmot.txt");
			FileWriter fsabovep=new FileWriter(outputPath+slash+"abovepred.txt");
			FileWriter fsaboves=new FileWriter(outputPath+slash+"abovesplit.txt");
			FileWriter fsths=new FileWriter(outputPath+slash+"thresholds.txt");
			FileWriter fspssmlist=new FileWriter(outputPath+slash+"pssmlist.txt");
			// abovepred.txt and score.txt each start with a line for the root (0 and rootScore),
			// so their rule lines are one line later than in the other per-rule files.
			fsabovep.write("0\n");
			fsscore.write(rootScore+"\n");
			for(Rule r:rules)
			{
				// Rule ids are written shifted up by one, and parent ids shifted the same way.
				// Rule 0 with parent -1 writes 1 to abovesplit.txt and 0 to splitpar.txt and
				// abovepred.txt, where 0 stands for the root.
				int ridx=r.getRuleId()+1;
				fsregnames.write(r.getRegulatorName()+"\n");
				fsscore.write(r.getPredictionScore()+"\n");
				fssplitv.write(r.getRegulatorValue()+"\n");
				fssplitm.write(r.getFeature().getMotifIdx()+"\n");
				fssplitp.write(r.getParentRuleId()+1+"\n");
				fsabovep.write(r.getParentRuleId()+1+"\n");
				fsaboves.write(ridx+"\n");
				// Only rules that have a PSSM and a positive threshold get a thresholds.txt line,
				// a pssmlist.txt entry and their own pssmN.txt file, so those two lists match line
				// by line but not the per-rule files.
				if(r.getThreshold()>0&&r.getFeature().getPssm()!=null)
				{
					fsths.write(r.getThreshold()+"\n");
					fspssmlist.write(ridx+"\n");
					FileWriter fs=new FileWriter(outputPath+slash+"pssm"+ridx+".txt");
					fs.write(pssmToString(r.getFeature().getPssm()));
					fs.close();
				}
				
			}
			StringBuffer sb=new StringBuffer();
			for(int i=0;i<features.rows();i++)
			{
				// One name per feature row, built from the internal-value and type columns as in
				// writeFeatureNamesToFile.
				sb.append(Feature.getName(features.getQuick(i, FeatureReader.ML_INTERNAL),(int)features.getQuick(i, FeatureReader.ML_TYPE))+"\n");
			}			
			fsfeatnames.write(sb.toString());
			sb.setLength(0);
			for(String s:targetNames){
				
				sb.append(s + "\n");
				
			}			
			fstnames.write(sb.toString());
			
			fsregnames.close();
			fsfeatnames.close();
			fstnames.close();
			
			fsscore.close();
			fssplitv.close();
			fssplitm.close();
			fssplitp.close();
			fsabovep.close();
			fsaboves.close();
			fspssmlist.close();
			fsths.close();

		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
		
	}
	
	public static void saveState(Medusa m)
	{
		if(m.getIterationNumber()==0)
		{
		}
	}	
	
	
	/**
	 * Makes sure the directory exists (creating missing parents) and can be written to, throwing
	 * IOException if not, then writes the motif matrix, the feature list and the background
	 * probabilities as dense matrices under fixed file names.
	 */
	public static void saveFeatures(Medusa m, String directory) throws IOException
	{
		//check for directory
		File dir = new File (directory);
		if ( !dir.isDirectory())
		{
			log.info("This directory does not exist, will try to create it");
			boolean success = dir.mkdirs();
			if (!success)
			{
				// Directory creation failed
				log.info("Couldn't make feature output directory! " + directory);
				throw new IOException("Couldn't create directory for features " + directory);
			}
		}
		if (!dir.canWrite())
		{
			log.info("Can't write to features directory " + directory);
			throw new IOException("Couldn't write to features directory " + directory);
		}
		
		MatrixIO.writeDense(m.getMotifs(), directory+File.separator+"features.txt");
		
		MatrixIO.writeDense(new DenseDoubleMatrix2D(m.getFeatureList()), directory+File.separator+"features_info.txt");
		MatrixIO.writeDense(m.getBgroundProbability(), directory+File.separator+"bacgkround_percents.txt");
	}
	/**
	 * Prints out a diagnostic file with info about the motifs
	 * agglomerated into the given rule
	 */
	public static void reportMotifAgglomeration(Medusa m, Rule rule) throws IOException {
		//look up motifs that were involved in a split
		DoubleMatrix2D lossWeights = rule.getLossWeights();
		// The iteration number is increased by one before it is used, so the file name and the
		// first field of each line count from 1 when the iteration number starts at 0.
		int iter = m.getIterationNumber();
		iter++;
		String outputPath = m.getConfiguration().getOutputPath();
		String filename = "agglomerated_"+iter+".txt";
		
		// Sums each motif's row, giving one total per motif, which is written as a whole number in
		// the second field.
		Matrix2 fsums = m.getMotifs().sumRows();
		HashMap<Double, Integer> h = new HashMap<Double, Integer>();
		HashMap<Double, String> h2 = new HashMap<Double, String>();
		
		// Each agglomerated motif index selects its key (column 0 of its feature-list row) and a
		// line "iteration, total, loss weight, prediction score". Motifs with equal keys keep only
		// the last line.
		for (int n : rule.getMotifsAgglomerated().elements()) {
			Double d = m.getFeatureList()[n][0];	
			int f = (int)fsums.getQuick(n,0);
			h.put(d, f);
			StringBuilder ss = new StringBuilder();
			ss.append(iter+"\t");
			ss.append(f+"\t");
			ss.append(lossWeights.getQuick(n,0)+"\t");
			ss.append(rule.getPredictionScore());
			h2.put(d,ss.toString());
		}
			
		writeMotifStatHistogram(outputPath, filename, h2);
	}
	
	/**
	 * Writes "key<TAB>value" lines in ascending key order. The key's digits before the decimal
	 * point are spelled out with 1→A, 2→C, 3→G and 4→T, so 1234.0 becomes "ACGT".
	 */
	public static void writeMotifHistogram(String path, String filename, HashMap<Double, Integer> h){
		FileWriter fstream;
		try {
			// Any existing file is replaced; the keys are sorted in ascending numeric order before
			// writing, so the output does not depend on hash order.
			fstream = new FileWriter(path+System.getProperty("file.separator")+filename);
			ArrayList<Double> kset = new ArrayList(h.keySet());
			Collections.sort(kset);
			for (Double d : kset) {
				String ks = new DecimalFormat(Feature.dfStringStatic).format(d);
				// The formatted key must contain a decimal point; if indexOf returns -1, substring
				// throws StringIndexOutOfBoundsException.
				ks = ks.substring(0,ks.indexOf("."));
				ks = ks.replace("1","A");
				ks = ks.replace("2","C");
				ks = ks.replace("3","G");
				ks = ks.replace("4","T");
				fstream.write(ks + "\t" + h.get(d)+"\n");
			}
				fstream.close();

		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
	}
	
	/**
	 * Same key sorting and base-letter spelling as writeMotifHistogram, but each value is a
	 * ready-made string, such as the tab-separated statistics line built by
	 * reportMotifAgglomeration.
	 */
	public static void writeMotifStatHistogram(String path, String filename, HashMap<Double, String> h){
		FileWriter fstream;
		try {
			fstream = new FileWriter(path+System.getProperty("file.separator")+filename);
			ArrayList<Double> kset = new ArrayList(h.keySet());
			Collections.sort(kset);
			for (Double d : kset) {
				String ks = new DecimalFormat(Feature.dfStringStatic).format(d);
				ks = ks.substring(0,ks.indexOf("."));
				ks = ks.replace("1","A");
				ks = ks.replace("2","C");
				ks = ks.replace("3","G");
				ks = ks.replace("4","T");
				// Each line is the spelled key, a tab, then the stored string, which already
				// contains its own tabs.
				fstream.write(ks + "\t" + h.get(d)+"\n");
			}
				fstream.close();

		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
	}

}
