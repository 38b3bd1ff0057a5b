package com.cylevex.pdf.lib.cpdf;

import android.util.Pair;

import com.cylevex.pdf.lib.pdf.MemStream;
import com.cylevex.pdf.lib.pdf.PDFArray;
import com.cylevex.pdf.lib.pdf.PDFDict;
import com.cylevex.pdf.lib.pdf.PDFRef;
import com.cylevex.pdf.lib.pdf.PDFStream;
import com.cylevex.pdf.lib.pdf.PDFString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XfaForm
{
   private static class XfaPacket
   {
      ParseObject.ParseString name;
      ParseObject.ParseStream stream;
      ParseObject.ParseIndirect streamRef;

      XfaPacket(ParseObject.ParseString name, ParseObject.ParseStream stream, ParseObject.ParseIndirect streamRef)
      {
         this.name = name;
         this.stream = stream;
         this.streamRef = streamRef;
      }

      XfaPacket()
      {
      }
   }

   private Map<String,XfaPacket> packets;  //----- map from names to XfaPackets

   private boolean renameHeaderFooter;
   private PdfForm pdfForm;

   public XfaForm(PdfForm pdfForm, Object xfaObj)
   {
      this.pdfForm = pdfForm;

      this.packets = new LinkedHashMap<String,XfaPacket>();

      //----- The XFA is an array of packet names and stream references.
      if (xfaObj instanceof PDFArray)
      {
         PDFArray array = (PDFArray)xfaObj;

         //----- Each packet saved here has a name and a stream ref.
         for (int ii = 0; ii < array.getLength(); ii++)
         {
            Object name = array.get(2 * ii);
            String packetName = null;
            if (name instanceof String)
               packetName = (String)name;
            else if (name instanceof PDFString)
               packetName = ((PDFString)name).getString();

            Object streamRefObj = array.getNF(2 * ii + 1);
            if (streamRefObj instanceof PDFRef)
            {
               Object streamObj = array.get(2 * ii + 1);
               if(streamObj instanceof PDFStream)
               {
                  ParseObject.ParseString parseName = new ParseObject.ParseString(packetName);
                  ParseObject.ParseStream parseStream = (ParseObject.ParseStream)ParseObject.createObject(streamObj);
                  ParseObject.ParseIndirect parseRef = new ParseObject.ParseIndirect(streamRefObj);

                  this.packets.put(packetName, new XfaPacket(parseName, parseStream, parseRef));
               }
            }
         }
      }
      else if (xfaObj instanceof PDFStream)
      {
         //----- There is just one stream with the XFA XMl in it, so
         //----- we synthesize packets out of it.
         try
         {
            ParseObject.ParseStream parseStream = (ParseObject.ParseStream)ParseObject.createObject(xfaObj);
            DocumentBuilder db = XfaForm.newDocumentBuilder();
            Document doc = db.parse(new ByteArrayInputStream(parseStream.getData()));
            NodeList nL = doc.getDocumentElement().getChildNodes();
            for (int ii = 0; ii < nL.getLength(); ii++)
            {
               Node node = nL.item(ii);
               if (node instanceof Element)
               {
                  Element e = (Element)node;
                  String packetName = e.getTagName();
                  if ((packetName != null) && (packetName.length() > 0))
                  {
                     //----- Write the name into a parse object.
                     ParseObject.ParseString parseName = new ParseObject.ParseString(packetName);

                     //----- Write the text of the node into a byte array
                     ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                     XfaForm.writeNodeXml(e, bOut);

                     //----- Make a dictionary to describe the stream with,
                     //----- then pass the two into a MemStream and wrap
                     //----- that into a ParseStream
                     PDFDict d = new PDFDict(null);
                     byte[] array = bOut.toByteArray();
                     d.put("/Length", new Integer(array.length));
                     MemStream memStream = new MemStream(array, 0, array.length, d);
                     ParseObject.ParseStream parseStream2 = new ParseObject.ParseStream(memStream);

                     this.packets.put(packetName, new XfaPacket(parseName, parseStream2, null));
                  }
               }
            }
         }
         catch (Exception e)
         {
         }
      }
   }

   //----- Builds a parser that does not resolve external entities where the platform allows it.
   private static DocumentBuilder newDocumentBuilder() throws Exception
   {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      try
      {
         dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      }
      catch (Exception e)
      {
      }
      try
      {
         dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      }
      catch (Exception e)
      {
      }
      return dbf.newDocumentBuilder();
   }

   public boolean getRenameHeaderFooter()
   {
      return this.renameHeaderFooter;
   }

   public PDFRef getPacketRef(String packetName)
   {
         PDFRef ref = null;
         XfaPacket packet = this.findPacketNamed(packetName);
         ref = packet==null ? null : (PDFRef)packet.streamRef.getXpdfObj();
         return ref;
   }

   private XfaPacket findPacketNamed(String packetName)
   {
      XfaPacket packet = null;
      packet = this.packets.get(packetName);
      return packet;
   }

   public void write(DataOutputStream outStr, Iterable<PdfField> oldFields, List<PdfField> newFields, PDFRef dsReference) throws Exception
   {
      XfaPacket datasets = this.findPacketNamed("datasets");
      if (datasets == null)
         this.createDataset(outStr, XfaForm.translateFieldNames(oldFields), dsReference);
      else
         this.rewriteDataset(outStr, XfaForm.translateFieldNames(newFields));
   }

   private static List<Pair<String,PdfField>> translateFieldNames(Iterable<PdfField> inFields)
   {
      List<Pair<String,PdfField>> result = new ArrayList<Pair<String,PdfField>>();
      for (PdfField f : inFields)
      {
         String fullyQualifiedName = f.fullyQualifiedName();
         result.add(new Pair(fullyQualifiedName, f));
      }
      return result;
   }

   private void rewriteDataset(DataOutputStream outStr, List<Pair<String,PdfField>> fields) throws Exception
   {
      XfaPacket header = null;
      XfaPacket footer = null;
      XfaPacket dataset = null;
      this.renameHeaderFooter = false;


      header = this.findPacketNamed("preamble");
      if(null != header)
      {
         footer = this.findPacketNamed("postamble");
         if(null != footer)
            this.renameHeaderFooter = true;
      }
      else
      {
         header = this.findPacketNamed("xdp:xdp");
         if( header != null )
            footer = this.findPacketNamed("</xdp:xdp>");
      }

      if ((header == null) || (footer == null))
         throw new Exception("no XDP header or footer");

      dataset = this.findPacketNamed("datasets");
      if (dataset == null)
         throw new Exception("no XDP datasets");

      try
      {
         //----- Build the document consisting of the concetanation of all of the packets.
         DocumentBuilder db = XfaForm.newDocumentBuilder();
         Vector<InputStream> inputList = new Vector<InputStream>();
         inputList.add(new ByteArrayInputStream(header.stream.streamData));
         inputList.add(new ByteArrayInputStream(dataset.stream.streamData));
         inputList.add(new ByteArrayInputStream(footer.stream.streamData));
         InputStream constantsAndHeaderInStr = new SequenceInputStream(inputList.elements());
         Document doc = db.parse(constantsAndHeaderInStr);

         //----- Updating the actual values of the fields in lines of code no
         //----- different than updating the AcroForm field values. We just
         //----- recursively search for the node for a field, and then hand
         //----- the node off to a routine in the PdfField class.
         Element docElement = doc.getDocumentElement();
         Node xfaDataNode = null;
         NodeList elements = docElement.getElementsByTagName("xfa:datasets");
         if (null != elements && elements.getLength() > 0 )
         {
           // Okay, there's an xfa:datasets element
           xfaDataNode = elements.item(0);
           elements = ((Element)xfaDataNode).getElementsByTagName("xfa:data");
           if(elements != null && elements.getLength() > 0){
             Node dataElm = elements.item(0);
             if(dataElm != null){
               XfaForm.updateFieldValues(doc, (Element)dataElm, fields);
               }
           }
         }

         // -- Write out this docuent back to the xfa stream
         ByteArrayOutputStream bOut = new ByteArrayOutputStream();
         XfaForm.writeNodeXml(xfaDataNode, bOut);

         //----- Compress it and package it up.
         byte[] fileArray = PdfUtils.deflate(bOut.toByteArray());
         EncryptionContext encryptionCtx =
            new EncryptionContext(this.pdfForm.getAcroFormDict().getXRef(),
                                  dataset.streamRef.getNum(),
                                  dataset.streamRef.getGen());
         ParseObject.ParseStream newDatasetStream = new ParseObject.ParseStream(null);
         newDatasetStream.streamMap.setValue("/Length", new ParseObject.ParseInteger(fileArray.length));
         newDatasetStream.streamMap.setValue("/Filter", new ParseObject.ParseName("/FlateDecode"));
         newDatasetStream.streamData = fileArray;
         dataset.streamRef.writePdfDefine(outStr, encryptionCtx, newDatasetStream);
      }
      catch (Exception e)
      {
         throw e;
      }
   }

   private static void writeNodeXml(Node node, OutputStream outStr) throws Exception
   {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      Properties tProps = new Properties();
      tProps.setProperty(OutputKeys.INDENT, "yes");
      tProps.setProperty(OutputKeys.METHOD, "xml");
      tProps.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      tProps.setProperty(OutputKeys.VERSION, "1.0");
      tProps.setProperty(OutputKeys.ENCODING, "UTF-8");
      t.setOutputProperties(tProps);
      t.transform(new DOMSource(node), new StreamResult(outStr));
   }

   //------------------------------------------------------------------------
   //----- We go through the pdf fields and find the corresponding node in
   //----- the xml, then hand the node off to a routine in PdfField that
   //----- knows how to interpret the xml and rewrite a value in the correct
   //----- style.

   //----- There's interdependence in the way this routine explores the xml
   //----- tree, and the way the name of a field is generated in the
   //----- translateFieldNames routine of this class, so be sure to think about
   //----- that when you monkey around with the logic of this one or that one.

   private static void updateFieldValues(Document doc, Element data, List<Pair<String,PdfField>> fields)
   {
      Map<String,List<Node>> nodesForPdfFieldNames = new HashMap<String,List<Node>>();

      //-- Populate the mapping from pdf fields (per field.getFullyQualifiedName())
      fillNodeMap(data,"", nodesForPdfFieldNames);


    for (Pair<String,PdfField> fieldPair : fields)
      {
         Node nodeForPdfField = null;
         List<Node> nodeList = nodesForPdfFieldNames.get(fieldPair.first);

          if (nodeList != null)
          {
              //-here we look up the list of DOM nodes in the doc matching the dotted name
            if(nodeList.size() == 1 )
            {
              nodeForPdfField = nodeList.get(0);
            }
            else
            {
              //-----  need to look up the index
              final int index = XfaForm.getFieldIndex( fieldPair.second);
              if( index < nodeList.size())
                  nodeForPdfField = nodeList.get(index);
            }
         }

          //----- backup plan, the only element with this base name
          if( nodeForPdfField == null )
          {
             String baseName = XfaForm.extractBasename((String)fieldPair.first );
             NodeList nl = data.getElementsByTagName( baseName);
             if( nl != null && nl.getLength() == 1)
             {
                   nodeForPdfField = nl.item(0);
             }
          }

          if( nodeForPdfField != null )
          {
              fieldPair.second.updateXfaNode(doc, nodeForPdfField);
          }
          else
          {
             //-- For checkboxes etc..
             Node elementMatchingPdfField = XfaForm.findElementWithFieldAttr(data,(String) fieldPair.first);

             if (null != elementMatchingPdfField)
             {
                //-- Update attribute on set node
                 fieldPair.second.updateXfaAttribute(doc, (Element)elementMatchingPdfField, (String) fieldPair.first);
             }
         }

      }
      return;
   }

   //-Maps the dotted names of the elements below a node, e.g. A.B, to the elements with that name
   private static void fillNodeMap(Node data, String dottedName, Map<String,List<Node>> map)
   {
      if( data == null ) return;

      NodeList nl = data.getChildNodes();
      for( int  i = 0; i < nl.getLength(); ++i )
       {
         Node node = nl.item(i);
         if( node instanceof Element )
         {
            StringBuffer newDottedName = new StringBuffer();
            newDottedName.append(dottedName);

            if( newDottedName.toString().length() > 0 )
                newDottedName.append(".");

            newDottedName.append(((Element)node).getTagName());

            List<Node> nodeList = map.get( newDottedName.toString() );
            if( nodeList == null )
            {
                nodeList = new ArrayList();
                map.put(newDottedName.toString(), nodeList);
            }

            nodeList.add(node);
            fillNodeMap( node, newDottedName.toString(), map);
         }
      }
     return;
   }

   private static String extractBasename(String fullyQualifiedName)
   {
      String baseName = null;
      String workName = null;

     String [] elements = fullyQualifiedName.split("\\.");

      if( elements.length > 1 )
      {
          workName = elements[elements.length-1];
      }
      else
         workName = fullyQualifiedName;

      //----- Strip out the array reference if present:
      //----- employee[17].address.zipcode should map to "zipcode" but
      //----- we may get called with just employee[17].address
      Pattern p = Pattern.compile("(.+)\\[[0-9]+\\]$");
      Matcher m = p.matcher(workName);
      if (m.matches())
         baseName = m.group(1);
      else
         baseName = workName;

      return baseName;

   }

   private static int getFieldIndex( PdfField field)
   {
      //----- Read the array index if present:
      String partialName = field.getPartialName();

      String [] tokens = partialName.split("\\[|\\]");

      final int result = tokens.length == 2 ? Integer.valueOf(tokens[1]).intValue() : 0;
      return result;
   }

   //----- Find an element that has an attribute named fieldName, and return it
   private static Node findElementWithFieldAttr(Node doc, String fieldName)
   {
      if( doc.hasAttributes() && ((Element)doc).hasAttribute(fieldName))
         return doc;
      else
      {
         if(doc.hasChildNodes())
         {
            Node foundInChild = null;
            NodeList nl = doc.getChildNodes();
            for( int i = 0; i < nl.getLength(); ++i )
            {
               Node node = nl.item(i);
               if( null != (foundInChild = XfaForm.findElementWithFieldAttr(node, fieldName)))
               break;
            }
            return foundInChild;
      }
         else
            return null;
      }
   }

   private void createDataset(DataOutputStream outStr, List<Pair<String,PdfField>> nameValuePairs, PDFRef dsReference) throws Exception
   {
      XfaPacket header = null;
      XfaPacket footer = null;
      XfaPacket template = null;
      this.renameHeaderFooter = false;

      //----- The header and footer are named either "preamble" and "postamble"
      //----- or "xdp:xdp" and "</xdp:xdp>" respectively.
      header = this.findPacketNamed("preamble");
      if (header != null)
      {
         footer = this.findPacketNamed("postamble");
         if( footer != null )
            this.renameHeaderFooter = true;
         }
      else
      {
         header = this.findPacketNamed("xdp:xdp");
         if( header != null )
            footer = this.findPacketNamed("</xdp:xdp>");
      }

      if ((header == null) || (footer == null))
         throw new Exception("no XDP header or footer");

      template = this.findPacketNamed("template");
      if (template == null)
         throw new Exception("no XDP template");

      DocumentBuilder db = XfaForm.newDocumentBuilder();
      Vector<InputStream> inputList = new Vector<InputStream>();
      inputList.add(new ByteArrayInputStream(header.stream.streamData));
      inputList.add(new ByteArrayInputStream(template.stream.streamData));
      inputList.add(new ByteArrayInputStream(footer.stream.streamData));
      InputStream constantsAndTemplateInStr = new SequenceInputStream(inputList.elements());
      Document doc = db.parse(constantsAndTemplateInStr);

      //----- Copy the skeleton of the template and build the xdb packet
      Element docElement = doc.getDocumentElement();
      Element templateElement = null;
      NodeList els = docElement.getElementsByTagName("template");
      if ((els != null) && (els.getLength() > 0))
         templateElement = (Element)els.item(0);
      if (templateElement == null)
         throw new Exception("did not find XDB template");

      Element datasetsElement = doc.createElementNS("http://www.xfa.org/schema/xfa-data/1.0/", "xfa:datasets");
      docElement.appendChild(datasetsElement);
      Element dataElement = doc.createElement("xfa:data");
      datasetsElement.appendChild(dataElement);
      XfaForm.createDataFromTemplate(doc, dataElement, templateElement);

      //----- Updating the actual values of the fields is really
      //----- no different than updating the Acroform field values. We just
      //----- recursively search for the node for a field, and then hand
      //----- the node off to a routine in the PdfField class.

      XfaForm.updateFieldValues(doc, dataElement, nameValuePairs);

      //----- Construct a raw xml block with all the pieces back together,
      //----- compress it and package it up.
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      XfaForm.writeNodeXml(datasetsElement, bOut);
      byte[] fileArray = PdfUtils.deflate(bOut.toByteArray());
      ParseObject.ParseStream newDatasetStream = new ParseObject.ParseStream(null);
      newDatasetStream.streamMap.setValue("/Length", new ParseObject.ParseInteger(fileArray.length));
      newDatasetStream.streamMap.setValue("/Filter", new ParseObject.ParseName("/FlateDecode"));
      newDatasetStream.streamData = fileArray;
      EncryptionContext encryptionCtx = new EncryptionContext(this.pdfForm.getAcroFormDict().getXRef(), dsReference.getNum(), dsReference.getGen());
      ParseObject.ParseIndirect dsRef = new ParseObject.ParseIndirect(dsReference);
      dsRef.writePdfDefine(outStr, encryptionCtx, newDatasetStream);
   }

   private static void createDataFromTemplate(Document doc, Element dataElement, Element templateElement)
   {
      NodeList nL = templateElement.getChildNodes();
   // -- for every child of the template element
      for (int ii = 0; ii < nL.getLength(); ++ii)
    {
         Node node = nL.item(ii);

         // -- if it is an element, drill down into it
         if( node instanceof Element )
         {
            Element el = (Element)node;
            String tagName = el.getTagName();
            if(tagName.equals("field") || tagName.equals("subform"))
          {
                  // -- get the name attribute.
                  // An empty name may be permitted... and used.
            String elementName = el.getAttribute("name");

            Element tempElementInDataDom = null;
            Element dataElementToPassDown = dataElement; //-- Default case for nameless xfa template element

               if (elementName != null && elementName.length() > 0)
            {
                     //-- Create the named childe in data Dom
                   tempElementInDataDom = doc.createElement(elementName);
                //-- and add it to the current data element
                   dataElement.appendChild(tempElementInDataDom);
                  //-- pass the new element as the base for the next level of recursio
                   dataElementToPassDown = tempElementInDataDom;
                  }

               if ( tagName.equals("subform"))
                //-- if is a subform, drill down into its children
                       XfaForm.createDataFromTemplate(doc, dataElementToPassDown, el);
            }
         }
      }
   }



   void makeXfaNames(Set<String> oldNames, Set<String> resultSet)
   {
      try
      {
         Map<String,Integer> counts = new HashMap<String,Integer>();
         Document doc = this.assembleDatasetDocument().doc;
         Element ds = XfaForm.findChildElementNamed(doc.getDocumentElement(), "xfa:datasets", 2);
         if (ds != null)
         {
            Element data = XfaForm.findChildElementNamed(ds, "xfa:data", 1);
            if (data != null)
            {
               this.walkFieldNames(data, "", oldNames, counts);
               Set<String> names = counts.keySet();
               for (String name : names)
               {
                  Integer count = counts.get(name);
                  if (count.intValue() == 1)
                     resultSet.add(name);
               }
            }
         }
      }
      catch (Exception e)
      {
      }
      return;
   }

   private class XfaDocument
   {
      Document doc;
      XfaPacket header;
      XfaPacket dataset;
      XfaPacket footer;
      Element datasets;
      Element data;
   }

   private XfaDocument assembleDatasetDocument() throws Exception
   {
      XfaDocument result = new XfaDocument();
      this.renameHeaderFooter = false;
      result.header = this.findPacketNamed("preamble");
      if (result.header != null)
      {
         result.footer = this.findPacketNamed("postamble");
         if (result.footer != null)
            this.renameHeaderFooter = true;
         }
      else
      {
         result.header = this.findPacketNamed("xdp:xdp");
         if( result.header != null)
            result.footer = this.findPacketNamed("</xdp:xdp>");
         }

      if ((result.header == null) || (result.footer == null))
         throw new Exception("no XDP header or footer");

      result.dataset = this.findPacketNamed("datasets");
      if (result.dataset == null)
         throw new Exception("no XDP datasets");

      DocumentBuilder db = XfaForm.newDocumentBuilder();
      Vector<InputStream> inputList = new Vector<InputStream>();
      inputList.add(new ByteArrayInputStream(result.header.stream.streamData));
      inputList.add(new ByteArrayInputStream(result.dataset.stream.streamData));
      inputList.add(new ByteArrayInputStream(result.footer.stream.streamData));
      InputStream constantsAndHeaderInStr = new SequenceInputStream(inputList.elements());
      result.doc = db.parse(constantsAndHeaderInStr);
      return result;
   }

   private void walkFieldNames(Element el, String pathName, Set<String> allNames, Map<String,Integer> counts)
   {
      String localName = el.getTagName();
      String fullName = null;
      if (localName != null && localName.length() > 0)
         if( pathName.length() > 0 )
            fullName = pathName + "." + localName;
         else
            fullName = localName;
      allNames.add(fullName);

      Integer count = counts.get(localName);
      if (count == null)
         count = new Integer(1);
      else
         count = new Integer(count.intValue() + 1);
      counts.put(localName, count);
      NodeList nl = el.getChildNodes();
      for (int ii = 0; ii < nl.getLength(); ii++)
      {
         Node node = nl.item(ii);
         if (node instanceof Element)
            this.walkFieldNames((Element)node, fullName, allNames, counts);
            }
      }

   private static Element findChildElementNamed(Element el, String name, int maxDepth)
   {
   NodeList nL = el.getChildNodes();
      for( int ii = 0; ii < nL.getLength(); ++ii )
      {
         Node node = nL.item(ii);
         if( node instanceof Element )
         {
            final Element childEl = (Element) node;
           String tagName = childEl.getTagName();
           if( tagName != null && tagName.equals(name))
           return childEl;

           if( maxDepth > 1 )
           {
            Element found = XfaForm.findChildElementNamed( childEl, name, maxDepth -1 );
            if( found != null )
               return found;
           }
         }
      }
      return null;
   }

   private static PDFStream makeFakeXmlStream(PDFArray streamArray) throws Exception
   {
      DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      Vector<InputStream> inputList = new Vector<InputStream>();
      for (int ii = 0; ii < streamArray.getLength(); ii++)
      {
         Object name = streamArray.get(2*ii);
         String packetName = null;
         if (name instanceof String)
            packetName = (String)name;
         else if (name instanceof PDFString)
            packetName = ((PDFString)name).getString();

         Object streamRefObj = streamArray.getNF(2*ii+1);
         if (streamRefObj instanceof PDFRef)
         {
            Object streamObj = streamArray.get(2*ii+1);
            if(streamObj instanceof PDFStream)
            {
               ParseObject.ParseString parseName = new ParseObject.ParseString(packetName);
               ParseObject.ParseStream parseStream = (ParseObject.ParseStream)ParseObject.createObject(streamObj);
               ParseObject.ParseIndirect parseRef = new ParseObject.ParseIndirect(streamRefObj);

               inputList.add(new ByteArrayInputStream(parseStream.streamData));
            }
         }
      }
      InputStream sequence = new SequenceInputStream(inputList.elements());
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int nRead;
      while ((nRead = sequence.read(buf, 0, buf.length)) > 0)
         bOut.write(buf, 0, nRead);
      PDFDict d = new PDFDict(null);
      byte[] array = bOut.toByteArray();
      d.put("/Length", new Integer(array.length));
      return new MemStream(array, 0, array.length, d);
   }
}
