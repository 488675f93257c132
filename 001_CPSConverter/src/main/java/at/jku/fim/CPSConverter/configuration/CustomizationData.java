/*
 * Holds the welcome-page texts and the two image paths as one part of the configuration, and moves
 * them between the Swing panel and XML. addDigesterRules parses a webUI element into a new
 * instance and hands it to the parent's addSubPart. toXML writes the same element names back, so
 * its output can be read again. Image paths are stored with platform separators, and callers can
 * ask for either the full path or only its last segment.
 */
package at.jku.fim.CPSConverter.configuration;

import java.io.File;

import org.apache.commons.digester.Digester;

public class CustomizationData extends ConfigurationPartModel
{
    private static final long serialVersionUID = 2019056543618372251L;
    
    /**
     * Every field starts as "" and each setter maps null to "", so through this class no field
     * ever holds null.
     */
    private String title = "";
    private String subtitle = "";
    private String text = "";
    private String image = "";
    private String headerimage = "";

    public CustomizationData()
    {
        super();
    }
    
    public void setTitle(String title)
    {
      if (title == null)
      {
      	this.title = "";
      }
      else
      {
      	this.title = title;
      }
    }
    
    public String getTitle()
    {
      return title;
    }
      
    public void setSubtitle(String subtitle)
    {
      if (subtitle == null)
      {
      	this.subtitle = "";
      }
      else
      {
      	this.subtitle = subtitle;
      }
    }

    public String getSubtitle()
    {
      return subtitle;
    }
    
    public void setText(String text)
    {
      if (text == null)
      {
      	this.text = "";
      }
      else
      {
      	this.text = text;
      }
    }

    public String getText()
    {
      return text;
    }
    
    /**
     * Changes '/' to the platform separator. On Windows "img/logo.png" becomes "img\logo.png";
     * elsewhere the string is stored unchanged.
     */
    public void setImage(String path)
    {
      if (path == null)
      {
          image = "";
      }
      else
      {
          image = path.replace('/', File.separatorChar);
      }
    }
    /**
     * Returns the part from the last separator on, including that separator. On Windows
     * "C:\pics\logo.png" gives "\logo.png". A value with no separator is returned whole.
     */
    public String getImage()
    { 
        if ( (image == null)||(image.length()<1))
        {
        	return "";
        }
        else if (image.indexOf(File.separator)>=0)
        {
            return image.substring(image.lastIndexOf(File.separator));
        }
        else
        {
        	return image;
        }
    }
    
    /**
     * Returns the full stored path, which the panel shows and edits.
     */
    public String getImageFile()
    { 
        return image;
    }
    
    public void setHeaderimage(String path)
    {
      if (path == null)
      {
          headerimage = "";
      }
      else
      {
    	  headerimage = path.replace('/', File.separatorChar);
      }
    }
    public String getHeaderimage()
    { 
        if ( (headerimage == null)||(headerimage.length()<1))
        {
        	return "";
        }
        else if (headerimage.indexOf(File.separator)>=0)
        {
            return headerimage.substring(headerimage.lastIndexOf(File.separator));
        }
        else
        {
        	return headerimage;
        }
    }
    
    public String getHeaderimageFile()
    { 
        return headerimage;
    }
    
    /**
     * With prefix "config/" the rules match "config/webUI". A new object is pushed, XML attributes
     * are applied through the setters, and each child's body text is passed to its setter (0
     * parameters means the body). When the element ends, addSubPart is called on the object below
     * it on the stack.
     */
    public static void addDigesterRules(String prefix, Digester digester)
    {
    	String localPrefix = prefix+"webUI";
    	
        digester.addObjectCreate(localPrefix, CustomizationData.class);
        digester.addSetProperties(localPrefix);
        
        digester.addCallMethod(localPrefix+"/title", "setTitle", 0 );
        digester.addCallMethod(localPrefix+"/subtitle", "setSubtitle", 0 );
        digester.addCallMethod(localPrefix+"/text", "setText", 0 );
        
        digester.addCallMethod(localPrefix+"/image", "setImage", 0 );
        digester.addCallMethod(localPrefix+"/headerimage", "setHeaderimage", 0 );
        
        digester.addSetNext(localPrefix,  "addSubPart");
    }

    /**
     * Empty fields are left out. Reading the result back leaves those fields at their "" default.
     * Values go through the inherited toXML(String) helper before they are written.
     */
    public void toXML(StringBuffer xml)
    {
        xml.append("  <webUI>\n");
           
        if ((title != null)&&(title.length()>0))
        {  xml.append("    <title>").append(toXML(title)).append("</title>\n");}

        if ((subtitle != null)&&(subtitle.length()>0))
        {  xml.append("    <subtitle>").append(toXML(subtitle)).append("</subtitle>\n");}
        
        if ((text != null)&&(text.length()>0))
        {  xml.append("    <text>").append(toXML(text)).append("</text>\n");}
        
        if ((image != null)&&(image.length()>0))
        {  xml.append("    <image>").append(toXML(image)).append("</image>\n");}
        
        if ((headerimage != null)&&(headerimage.length()>0))
        {  xml.append("    <headerimage>").append(toXML(headerimage)).append("</headerimage>\n");}
        
        xml.append("  </webUI>\n");        
    }

    /**
     * Builds a new, empty panel on every call. Its fields stay blank until initialize is called
     * with a model.
     */
    public ConfigurationPanel getPanel()
    {
        return new CustomizationConfigurationPanel();
    }

}
