/*
 * Writes a boosting Rule to an XML file as a SerializedRule and reads such files back with
 * XStream. write and read each build a fresh XStream from getXStream, so both sides share the
 * "rule" element alias and the single allowed type.
 */
package edu.columbia.ccls.medusa.io;

import com.thoughtworks.xstream.XStream;

import edu.columbia.ccls.medusa.boosting.Rule;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class RuleParser {

    String basepath;

    public RuleParser(String basepath)
    {
        this.basepath = basepath;
    }

    protected XStream getXStream()
    {
        XStream xStream = new XStream();
        xStream.alias("rule", SerializedRule.class);
        xStream.allowTypes(new Class[] {SerializedRule.class});
        return xStream;
    }

    public void write(Rule rule) throws IOException
    {
        XStream xStream = getXStream();
        // For basepath "out" and rule id 7 this gives out/rule_7.xml with a Unix separator;
        // FileWriter overwrites any existing file of that name.
        String filename = basepath + File.separator +
                          "rule_" + rule.getRuleId() + ".xml";
        PrintWriter pw = new PrintWriter(new FileWriter(filename));
        try {
            xStream.toXML(new SerializedRule(rule), pw);
        } finally {
            pw.close();
        }
    }

    public SerializedRule read(String filename) throws IOException
    {
        FileReader fr = new FileReader(filename);
        SerializedRule rule = (SerializedRule) getXStream().fromXML(fr);
        fr.close();
        return rule;
    }

}
