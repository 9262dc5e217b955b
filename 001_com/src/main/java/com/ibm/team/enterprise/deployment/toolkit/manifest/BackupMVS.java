/*
 * Builds and runs a shell script that archives files with tar. BackupTargetFiles writes a script
 * header into backup_temp.sh in the working directory and removes any earlier archive there. It
 * parses the package manifest, has readContainerMapperFile fill PDSMapper from the mapper file,
 * and writes a report skeleton to deltaDeployed.xml. It then closes the script and hands it to
 * executeTempFile, which makes the script executable and runs it from the working directory.
 * Failures caught in BackupTargetFiles and executeTempFile end the JVM with exit code 8.
 */
package com.ibm.team.enterprise.deployment.toolkit.manifest;

import com.ibm.jzos.PdsDirectory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressWarnings("serial")
public class BackupMVS extends Exception{
	/**
	 * Element and attribute names matched against the package manifest and container mapper XML.
	 */
	private String CREATED_TAG = "created";
	private String DELETED_TAG = "deleted";
	private String UPDATED_TAG = "updated";
	private String CONTAINER_TAG = "container";
	private String RESOURCE_TAG = "resource";
	private String PROPERTY = "property";
	private String CHANGE_TYPE = "changeType";
	private String ADD_TYPE = "ADD";
	private String PDS_TYPE = "PDS";
	private String SEQUENTIAL_TYPE = "sequential";
	private String CONTAINER_TYPE = "type";
	private String CONTAINER_NAME = "name";
	private String CONTAINER_DEPLOY_TYPE = "deployType";
	private String MAP_TAG = "map";
	private String MAP_TYPE = "type";
	private String SOURCE_CONTAINER_NAME ="name";
	private String TARGET_CONTAINER_NAME ="name";
	private String RESOURCE_NAME ="name";
	private String RESOURCE_LAST_MODIFIED_TIMESTAMP ="lastModifiedTimestamp";
	private String RESOURCE_TYPE = "type";
	/**
	 * Shell command fragments for script lines; the -X, -B and -T flags select the executable,
	 * binary and text copy modes of the z/OS UNIX cp command.
	 */
	private static final String TWO_SLASHES_AND_SINGLE_QUOTE = "//";
	private static final String SINGLE_QUOTE ="'" ;
	private static final String DOUBLE_QUOTES ="\"" ;
	private static final String OPEN_PARANTHESIS="(" ;
	private static final String CLOSE_PARANTHESIS=")" ;
	private static final String SINGLE_SPACE =" " ;
	private static final String SEMI_COLON =";" ;
	private static final String COPY_CMD = "cp ";
	private static final String COPY_OPTIONS_EXEC = "-X ";
	private static final String COPY_OPTIONS_BIN = "-B ";
	private static final String COPY_OPTIONS_TXT = "-T ";
	private static final String RM_CMD = "rm -r ";
	private static final int ERR_REC = 8;
	private String manifestFilePath = null;
	private String componentVersionWorkingDir = null;
	private String containerMapperFilePath = null;
	private String verbose = null;
	private String backupName =null;
	/**
	 * BackupTargetFiles writes the script under this name in componentVersionWorkingDir, and
	 * executeTempFile builds the same path to run it.
	 */
	private String TEMP_FILE_NAME = "backup_temp.sh";
	private String deltaDeployedName = "deltaDeployed.xml";
	PdsDirectory dir = null;
	PdsDirectory.MemberInfo memberInfo = null;
	PdsDirectory.MemberInfo.Statistics pdsStatistics = null;
	List<String> memberList = new ArrayList<String>();
	List<Date> memberModDate = new ArrayList<Date>();
	List<String> memberModUserid = new ArrayList<String>();
	/**
	 * Script fragments shared across methods. BackupTargetFiles compares delCommand to RM_CMD by
	 * reference, so the tar and delete lines are written only once delCommand holds a different
	 * String object.
	 */
	String copyOptions = SINGLE_SPACE;
	String delCommand = RM_CMD;
	String tarCommand;
	
	/**
	 * Filled by readContainerMapperFile, mapping each sourceContainer name to the targetContainer
	 * name at the same index in its map element; a repeated source name keeps the last target
	 * seen.
	 */
	HashMap <String,String> PDSMapper = new HashMap<String,String>(); 
	public BackupMVS(String manifestFilePath, String componentVersionWorkingDir,String containerMapperFilePath,String backupName ) throws Exception{
		this.manifestFilePath = manifestFilePath;
		this.componentVersionWorkingDir = componentVersionWorkingDir;
		this.containerMapperFilePath = containerMapperFilePath;
		this.backupName = backupName;
		System.out.println("Manifest file : "+manifestFilePath);
		System.out.println("Component version working directory : "+componentVersionWorkingDir);
		System.out.println("Container Mapper file : "+containerMapperFilePath);
		System.out.println("Backup file : "+backupName);
	}
	
	public void BackupTargetFiles() throws Exception, IOException
	{
			File packageManifest;
			File containerMapper;
			// new File throws NullPointerException for a null path, so a missing argument surfaces
			// here as a checked Exception, before the script file is created.
			try{
				packageManifest = new File(manifestFilePath);
				containerMapper = new File(containerMapperFilePath);
				File componentDirectory = new File(componentVersionWorkingDir);
			}catch (NullPointerException e) {
				throw new Exception (e.getMessage(),e);
			}
			// The script is written in the platform default encoding; every later line goes
			// through commandWriter until it is flushed and closed just before execution.
			File commandFile = new File(componentVersionWorkingDir + File.separator + TEMP_FILE_NAME);
			BufferedWriter commandWriter = new BufferedWriter(new FileWriter(commandFile.getAbsolutePath()));

			commandWriter.append("#!/bin/sh");
			commandWriter.newLine();

			// The archive name is relative, so it resolves inside the working directory because
			// executeTempFile starts the script there; that is the same path checked for an old
			// archive below.
			tarCommand = "tar -cf "+backupName+" "; 
			
			File deltaDeployedXML = new File(componentVersionWorkingDir + File.separator + deltaDeployedName);
			boolean created = deltaDeployedXML.createNewFile();    
			
			//To Check if backup file already exists in the working directory
			try {
				// Deletes an archive left by an earlier run, at the same working-directory path
				// that tar writes to.
				File backupZip = new File(componentVersionWorkingDir + File.separator + backupName);
				boolean backupExists = backupZip.exists();
				if(backupExists)
					backupZip.delete();
			} catch (Exception e1) {
				throw new Exception (e1.getMessage(), e1);
			} 
			try{ 
				DocumentBuilderFactory docBldrFactory = DocumentBuilderFactory.newInstance();
				docBldrFactory.setIgnoringElementContentWhitespace(true);
				docBldrFactory.setCoalescing(true);
				docBldrFactory.setIgnoringComments(true);
				// Do not resolve external entities or DTDs
				docBldrFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBldrFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docBldrFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder docBldr = docBldrFactory.newDocumentBuilder();
				Document packageManifestDocument =  docBldr.parse(packageManifest);
				
				// Parse errors in the mapper file are printed there and not rethrown, so
				// processing continues with whatever entries were added.
				readContainerMapperFile();
				System.out.println("mapping done");
				
				// The report has a manifest root with type MANIFEST_REPORT and empty created,
				// updated and deleted sections, in that order.
				Document deltaDeployed = docBldr.newDocument();
				Element root = deltaDeployed.createElement("manifest");
				deltaDeployed.appendChild(root);
				Attr attrForManifest = deltaDeployed.createAttribute("type");
				attrForManifest.setValue("MANIFEST_REPORT");
				root.setAttributeNode(attrForManifest);
				Element createdElement = deltaDeployed.createElement("created");
				Element updated = deltaDeployed.createElement("updated");
				Element deleted = deltaDeployed.createElement("deleted");
				root.appendChild(createdElement);
				root.appendChild(updated);
				root.appendChild(deleted);

				NodeList createdNodes = packageManifestDocument.getElementsByTagName(CREATED_TAG);
				NodeList containerNodes = packageManifestDocument.getElementsByTagName(CONTAINER_TAG);
				NodeList deletedNodes = packageManifestDocument.getElementsByTagName(DELETED_TAG);

				NodeList[] nodeListArray= {createdNodes,containerNodes,deletedNodes}; 

				System.out.println("going to loop");
	            // Serializes the report in the IBM-1047 code page with indentation, overwriting
	            // deltaDeployed.xml.
	            Transformer tFormer = TransformerFactory.newInstance().newTransformer();
	            tFormer.setOutputProperty(OutputKeys.ENCODING,"IBM-1047");
	            tFormer.setOutputProperty(OutputKeys.METHOD,"xml");
	            tFormer.setOutputProperty(OutputKeys.INDENT,"yes");
				Source source = new DOMSource(deltaDeployed);
	            Result result = new StreamResult(deltaDeployedXML);
				tFormer.transform(source, result);
				// While delCommand still refers to the RM_CMD constant, this block is skipped and
				// the script holds only its header. Otherwise each command is followed by a check
				// that exits the script with 99 on a nonzero status.
				if(delCommand!=RM_CMD) {
					commandWriter.append(tarCommand);
					commandWriter.newLine();
					addCommandCheck(commandWriter);
					commandWriter.newLine();
					addCommandCheck(commandWriter);
					commandWriter.append(delCommand);
					commandWriter.newLine();
					addCommandCheck(commandWriter);
					commandWriter.newLine();
				}
				commandWriter.flush();
				commandWriter.close();
				// The writer must be closed before the script runs, or buffered lines would be
				// missing from the file.
				executeTempFile();
			}catch (ParserConfigurationException pce) {
				System.out.println(pce.getMessage());
				System.exit(ERR_REC);
			}
			catch(IOException ioexception)
			{
				System.out.println(ioexception.getMessage());
				System.exit(ERR_REC);
			}
			catch(Exception e)
			{
				System.out.println(e.getMessage());
				System.exit(ERR_REC);
			}
	}

	/**
	 * Clones every attribute of childNode onto Tag, replacing any attribute with the same name.
	 * The clone keeps childNode's owner document, so Tag must belong to that document or DOM
	 * rejects the attribute.
	 */
	void copyAttributes(Node childNode, Element Tag, boolean deepCopy) {
		NamedNodeMap childNodeAttributes = childNode.getAttributes();
		for(int i=0;i <childNodeAttributes.getLength();i++){ 
			Attr node =((Attr)childNodeAttributes.item(i));
			Tag.setAttributeNode((Attr)node.cloneNode(deepCopy));
		}
	}
	
	/**
	 * Appends a test of $? that ends the script with status 99 after a failed command;
	 * executeTempFile treats any positive status as failure. A write error is only printed.
	 */
	private void addCommandCheck(BufferedWriter commandWriter) {
	try {
		commandWriter.append("if [ $? != 0 ] ; then");
		commandWriter.newLine();
		commandWriter.append("exit 99");
		commandWriter.newLine();
		commandWriter.append("fi");
		commandWriter.newLine();
	} catch (IOException e) {
		e.printStackTrace();
	}
}

	/**
	 * Same test as addCommandCheck, but it echoes a warning instead of exiting, so the script
	 * keeps running after the failed command.
	 */
	private void addCommandCheckIgnore(BufferedWriter commandWriter) {
	try {
		commandWriter.append("if [ $? != 0 ] ; then");
		commandWriter.newLine();
		commandWriter.append("echo sequential file backup failed. Continuing the process as it might be because of file not exists");
		commandWriter.newLine();
		commandWriter.append("fi");
		commandWriter.newLine();
	} catch (IOException e) {
		e.printStackTrace();
	}
}

	/**
	 * Works in two stages: chmod +x on the script, echoing its combined output, then the script
	 * itself, run from the working directory.
	 */
	private void executeTempFile() {
		File workDir = new File(componentVersionWorkingDir);
		File tempFile = new File(componentVersionWorkingDir + File.separator + TEMP_FILE_NAME); 
		try {
			String[] cmdArgs = {"chmod", "+x",tempFile.getAbsolutePath()};
			ProcessBuilder pb = new ProcessBuilder(cmdArgs);
			pb.directory(workDir);
			pb.redirectErrorStream(true);
			Process chmod = pb.start(); 
			InputStream iStream = chmod.getInputStream();
			int c;
			while ((c=iStream.read())!= -1) {
				System.out.print((char) c);
			} 
			chmod.getOutputStream().close();

			chmod.waitFor();
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		} 
		catch(Exception e)
		{   
			e.printStackTrace();
			System.exit(ERR_REC);
		}
		try{
			int exitCode = -1;
			ProcessBuilder processBuilder = new ProcessBuilder();
			processBuilder.directory(workDir);
			// The relative path resolves only because the process directory is the working
			// directory where BackupTargetFiles wrote the script.
			processBuilder.command("./"+TEMP_FILE_NAME);  
			Process process = processBuilder.start();
			// Script output is decoded as IBM-1047; stdout is read to its end before stderr is
			// read.
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream(),"IBM-1047"));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream(),"IBM-1047"));
			String line; 
			while ((line = stdInput.readLine()) != null) {
				System.out.println(line);
			}
			stdInput.close();
			while ((line = stdError.readLine()) != null) {
				System.out.println(line); 
			}
			stdError.close();
			process.waitFor();
			exitCode = process.exitValue();  
			// Status 99 from a generated check, or any other positive status, prints a message and
			// exits the JVM with ERR_REC.
			if (exitCode > 0) { 
			System.out.println("Copy from Datasets failed with exit code " + exitCode);
			while ((line = stdError.readLine()) != null) {
			System.out.println(line);
				}
			System.exit(ERR_REC);
			}
			System.out.println("Copy to temp datasets success");
		}
		catch (IOException e) {
			e.printStackTrace();
			System.exit(ERR_REC);
		}  
		catch(Exception e)
		{
			e.printStackTrace();
			System.exit(ERR_REC);
		}
	}

	/**
	 * For every map element, pairs each sourceContainer name with the targetContainer name at the
	 * same index; both lookups search all descendants. Example: sources A and B with one target X
	 * give A→X and B→X, because a missing target leaves targetContainerName at its last value. A
	 * map with no targets maps its sources to the empty string, which is also what getAttribute
	 * returns for an absent name.
	 */
	private void readContainerMapperFile()
	{  
		File inputFile = new File(containerMapperFilePath);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder;
		try {
			// Do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dBuilder = dbFactory.newDocumentBuilder(); 
			Document doc = dBuilder.parse(inputFile); 
			doc.getDocumentElement().normalize(); 
			NodeList nList = doc.getElementsByTagName(MAP_TAG);
			for (int i = 0; i < nList.getLength(); i++) {
				Node nNode = nList.item(i);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) nNode;       
					NodeList sourceContainerList = eElement.getElementsByTagName("sourceContainer");
					NodeList targetContainerList = eElement.getElementsByTagName("targetContainer");
					String sourceContainerName  = new String();
					String targetContainerName  = new String();
					for (int count = 0; count<sourceContainerList.getLength(); count++)
					{
						Node sourceNode = sourceContainerList.item(count);
						if(sourceNode.getNodeType() == Node.ELEMENT_NODE)
						{
						Element element = (Element)sourceNode;
						 sourceContainerName = element.getAttribute("name");
						}
						Node targetNode = targetContainerList.item(count);
						if(targetNode != null && targetNode.getNodeType() == Node.ELEMENT_NODE)
						{
						Element element = (Element)targetNode;
						targetContainerName = element.getAttribute("name");
						}
						PDSMapper.put(sourceContainerName,targetContainerName); 
					}   
				}
			}  
		}
		catch (ParserConfigurationException e) {
			e.printStackTrace();
	         } 
		catch (IOException e) {
			e.printStackTrace();
	         }
		 catch (SAXException e) 
		{
			e.printStackTrace();
		 }
	}  


	
}
