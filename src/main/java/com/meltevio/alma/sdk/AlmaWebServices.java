/*
 * Sends one SOAP 1.1 request per call to a named service under the configured base URL and returns
 * the text of the reply's SearchResults element. The request body holds an element named after the
 * operation, with one child element per map entry. create is the only way to build an instance; it
 * stores the endpoint and credentials that every invoke reuses. Each invoke builds its own Service
 * and Dispatch, so no connection objects are shared between calls.
 */
package com.meltevio.alma.sdk;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPBinding;

/**
 * Simple class for invoking Alma web services.
 * Use this class for invoking Alma web services from a Java client.
 * Search and retrieve methods are supported with straight forward interface
 * @see {@link AlmaWebServices#invoke(String, String, Map)}
 */
public class AlmaWebServices {
	
	/**
	 * Parameters travel as positional element names such as arg0 and arg1, so the map keys passed
	 * to invoke must use these names.
	 */
	public final static String COURSE_WS = "CourseWebServices";
	public final static String COURSE_GET_METHOD = "getCourseInformation";
	public final static String COURSE_SEARCH_METHOD = "searchCourseInformation";
	public final static String COURSE_INPUT_PARAM_CODE = "arg0";
	public final static String COURSE_INPUT_PARAM_SECTION = "arg1";
	
	public final static String LABEL_PRINTING_WS = "LabelPrintingWebServices";
	public final static String LABEL_PRINTING_GET_METHOD = "getLabelForPrinting";
	
	public static final String CREATE_USER = "createUser";
	public static final String UPDATE_USER = "updateUser";
	public static final String GET_USER_DETAILS = "getUserDetails";
	public static final String DELETE_USER = "deleteUser";
	/**
	 * When passed as wsService, these values keep their "repository/" prefix in the endpoint path
	 * built by invoke.
	 */
	public static final String GET_USER_DETAILS_WS_LINK = "repository/UserWebServices";
	
	public static final String AUTHENTICATE_USER = "authenticateUser";
	public static final String AUTHENTICATE_USER_WS_LINK = "repository/UserAuthenticationWebServices";
	
	public final static String GET_USER_CASH = "getUserCash";
	public static final String GET_USER_CASH_WS_LINK = "repository/UserCashWebServices";
	
	/**
	 * These share element names with INPUT_PARAM_1 to INPUT_PARAM_3. Only the map key decides
	 * which argument a value fills.
	 */
	public final static String INPUT_PARAM_CQL = "arg0";
	public final static String INPUT_PARAM_FROM = "arg1";
	public final static String INPUT_PARAM_TO = "arg2";
	
	public final static String INPUT_PARAM_1 = "arg0";
	public final static String INPUT_PARAM_2 = "arg1";
	public final static String INPUT_PARAM_3 = "arg2";
	public final static String INPUT_PARAM_4 = "arg3";
	public final static String INPUT_PARAM_5 = "arg4";
	public final static String INPUT_PARAM_6 = "arg5";
	public final static String INPUT_PARAM_7 = "arg6";
	public final static String INPUT_PARAM_8 = "arg7";
	
	
	/**
	 * Local name of the reply child whose text invoke returns; it is looked up with no namespace.
	 */
	public final static String RETURN_NAME = "SearchResults";

	
	private String url;
	private String user;
	private String password;
	private String instCode;
	
	
	private AlmaWebServices(String t_url, String t_user, String t_password, String t_instCode){
		// "/almaws" is added once here, and invoke appends "/" plus the service name. For example,
		// base "h" and CourseWebServices give "h/almaws/CourseWebServices".
		this.url = t_url + "/almaws";
		this.user = t_user;
		this.password = t_password;
		this.instCode = t_instCode;
	}
	

	public static AlmaWebServices create(String t_url, String t_user, String t_password, String t_instCode) {
		return new AlmaWebServices(t_url, t_user, t_password, t_instCode);
	}
	
	public String invoke(String wsService, String wsFunction, Map<String, String> paramsMap) throws SOAPException {

		// The port name is the service name plus "Port", in the same namespace as the service.
		QName serviceName = new QName("http://alma.meltevio.com/", wsService);
		QName portName = new QName("http://alma.meltevio.com/", wsService + "Port");
        Service service = Service.create(serviceName);
        service.addPort(portName, SOAPBinding.SOAP11HTTP_BINDING, this.url + "/" + wsService);
		Dispatch<SOAPMessage> dispatch = service.createDispatch(portName, SOAPMessage.class, Service.Mode.MESSAGE);
	    BindingProvider bp = dispatch;
	    Map<String, Object> rc = bp.getRequestContext();
	    // The HTTP user name combines user and institution code. For example, user "u" and code
	    // "X" give "AlmaSDK-u-institutionCode-X".
	    rc.put(BindingProvider.USERNAME_PROPERTY, "AlmaSDK-" + this.user + "-institutionCode-" + this.instCode );
	    rc.put(BindingProvider.PASSWORD_PROPERTY, this.password);
	    rc.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
	    rc.put(BindingProvider.SOAPACTION_USE_PROPERTY, Boolean.TRUE);
	    // The SOAPAction header carries the bare operation name, so the server sees which
	    // operation is called.
	    rc.put(BindingProvider.SOAPACTION_URI_PROPERTY, wsFunction);
	    
	    MessageFactory factory = ((SOAPBinding) bp.getBinding()).getMessageFactory();
	    SOAPMessage request = factory.createMessage();
	    SOAPBody body = request.getSOAPBody();
	    // The operation element uses prefix ns1 in the same namespace as the service and port
	    // names.
	    QName payloadName = new QName("http://alma.meltevio.com/", wsFunction, "ns1");
	    SOAPBodyElement payload = body.addBodyElement(payloadName);
	    
		// Children are added in the map's iteration order. An empty map sends the operation
		// element with no children.
		Collection<String> c = paramsMap.keySet();
		Iterator<String> itr = c.iterator();
		while(itr.hasNext()){
			String paramName = itr.next();
			String paramValue = paramsMap.get(paramName);
			payload.addChildElement(paramName).addTextNode(paramValue);
		}
	    
	    // Invoke the method
	    SOAPMessage reply = dispatch.invoke(request);
	    
	    // Extract the relevant result from the response.
	    body = reply.getSOAPBody();
	    QName responseName = new QName("http://alma.meltevio.com/", wsFunction + "Response");
	    // The reply must contain an element named operation plus "Response". If it is missing,
	    // next() throws NoSuchElementException, and the same holds for SearchResults below.
	    SOAPBodyElement bodyElement = (SOAPBodyElement) body.getChildElements(responseName).next();
	    QName elementName = new QName("", RETURN_NAME);
	    
	    SOAPElement soapElement = (SOAPElement) bodyElement.getChildElements(elementName).next();
	    
	    return soapElement.getValue();
	}
}
