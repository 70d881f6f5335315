/*
 * Routes each request by its path relative to the context: init builds a path-to-type table from
 * filter parameters, and doFilter looks up the request path in it to pick a handler.
 * Private-operation, logon and logout paths go to HttpSingleSignOnService, and its
 * SingleSignOnException is wrapped in a ServletException. Other requests pass through if the
 * session holds the logon principal; otherwise black/white-list rules decide whether to redirect
 * to the single sign-on URL. Without a loaded SingleSignOnConfig, every request passes through
 * unchanged.
 */
package small.danfer.sso.http;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import small.danfer.sso.SingleSignOnConfig;
import small.danfer.sso.SingleSignOnConfigHolder;
import small.danfer.sso.SingleSignOnConstants;
import small.danfer.sso.SingleSignOnException;

/**
 * 单点登录调度过滤器，用户未登录时，将把该用户的请求重定向到单点登录系统；
 * 登入、登出及私有操作地址交给单点登录服务处理。当session中已有登录信息时，
 * 请求将被直接放行。该过滤器要求响应时response必须可以正常重定向，不能被锁定，
 * 否则将无法正常重定向到单点登录服务器
 */
public class SingleSignOnFilter implements Filter {

	/**
	 * LOGGER
	 */
	private static Logger log = LoggerFactory.getLogger(SingleSignOnFilter.class);

	
	/**
	 * HTTP方式的单点登录客户端服务
	 */
	protected HttpSingleSignOnService service = new HttpSingleSignOnService(); 
	
	/**
	 * URI的PathMap
	 */
	protected PathMap pathMap = new PathMap();
	
	/**
	 * 请求URI中上下文路径之后的起始位置
	 */
	protected int uriBeginIndex = 0;
	
	/**
	 * 是否使用了黑名单制度
	 */
	protected boolean useBlackMechanism = true;
	
	/**
	 * 也有可能登入和登出使用的是同一个地址，这就需要根据参数进行判断
	 */
	protected HashMap<String,String> logonParams = new HashMap<String,String>();
	/**
	 * Filled by markParams from the query part of the logoutURI parameter; a logout match needs
	 * every entry to equal the request parameter.
	 */
	protected HashMap<String,String> logoutParams = new HashMap<String,String>();
	/**
	 * True when logon and logout share a path once their query parts are removed, so doFilter must
	 * tell them apart by parameters.
	 */
	protected boolean logonURISameWithLogoutURI = false;

	/**
	 * The table needs the private-operation path, one black or white list entry, and optional
	 * logon/logout paths; the shared config is loaded only if no other code has loaded it.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		String contextPath = filterConfig.getServletContext().getContextPath();
		if(log.isDebugEnabled()){
			log.debug(new StringBuilder("Init SingleSignOnFilter, current context path is [").append(contextPath).append("]").toString());
		}
		// Example: context "/app" gives index 4, so request URI "/app/x/y" is looked up as "/x/y".
		if(!contextPath.equals("/")){
			this.uriBeginIndex = contextPath.length();
		}
		pathMap.put(SingleSignOnConstants.DEFAULT_PRIVATE_OPERATION_URI, SingleSignOnConstants.URI_TYPE.OPERATION_HANDLE_URI);
		String blackURI = filterConfig.getInitParameter("blackURI");
		String whiteURI = filterConfig.getInitParameter("whiteURI");
		boolean isBlack = false;
		if(blackURI != null && !blackURI.equals("")){
			isBlack = true;
		}
		boolean isWhite = false;
		if(whiteURI != null && !whiteURI.equals("")){
			isWhite = true;
		}
		// Only one list entry is added, so useBlackMechanism records which rule doDefaultProcess
		// applies to unmatched paths.
		if(isBlack&&isWhite){
			//如果黑白名单同时存在，只考虑白名单
			pathMap.put(whiteURI, SingleSignOnConstants.URI_TYPE.WHITE_URI);
			log.debug(new StringBuilder("WhiteURI:[").append(whiteURI).append("]").toString());
			useBlackMechanism = false;
		}else if(isBlack){
			pathMap.put(blackURI, SingleSignOnConstants.URI_TYPE.BLACK_URI);
			log.debug(new StringBuilder("BlackURI:[").append(blackURI).append("]").toString());
			useBlackMechanism = true;
		}else if(isWhite){
			pathMap.put(whiteURI, SingleSignOnConstants.URI_TYPE.WHITE_URI);
			log.debug(new StringBuilder("WhiteURI:[").append(whiteURI).append("]").toString());
			useBlackMechanism = false;
		}else{
			pathMap.put("/*", SingleSignOnConstants.URI_TYPE.WHITE_URI);
			log.debug("WhiteURI:[/*]");
			useBlackMechanism = false;
		}
		
		String logonURI = filterConfig.getInitParameter("logonURI");
		if(logonURI != null){
			// Only the part before the first "?" is registered as the path; the query part becomes
			// required parameters.
			if(logonURI.contains("?")){
				int beginIndex = logonURI.indexOf("?");
				String queryString = logonURI.substring(beginIndex + 1);
				markParams(queryString,logonParams);
				logonURI = logonURI.substring(0, beginIndex);
			}
			pathMap.put(logonURI, SingleSignOnConstants.URI_TYPE.LOGON_URI);
		}
		String logoutURI = filterConfig.getInitParameter("logoutURI");
		if(logoutURI != null){
			if(logoutURI.contains("?")){
				int beginIndex = logoutURI.indexOf("?");
				String queryString = logoutURI.substring(beginIndex + 1);
				markParams(queryString,logoutParams);
				logoutURI = logoutURI.substring(0,beginIndex);
			}
			pathMap.put(logoutURI, SingleSignOnConstants.URI_TYPE.LOGOUT_URI);
		}
		// Compared after both query parts are removed, so "/sso?op=in" and "/sso?op=out" count as
		// the same path.
		this.logonURISameWithLogoutURI = logonURI != null && logonURI.equals(logoutURI);
		
		
		// 获取单点登录配置信息
		// 如果还没有被加载，则查看配置文件路径，开启加载机制
		if (SingleSignOnConfigHolder.getConfig() == null) {
			String ssoConfigFilePath = filterConfig.getInitParameter("sso-config-file-path");
			if (ssoConfigFilePath == null || ssoConfigFilePath.trim().equalsIgnoreCase("")) {
				// Returning leaves the config null, so doFilter passes every request through until
				// a config is set.
				return;
			} else {
				SingleSignOnConfigHolder.setConfigFilePath(ssoConfigFilePath.trim());
				String autoReload = filterConfig.getInitParameter("autoReloadConfig");
				// Any value except exactly "false", including an absent parameter, turns reloading
				// on.
				SingleSignOnConfigHolder.setAutoReload(!"false".equals(autoReload));
				SingleSignOnConfigHolder.autoReload();
			}
		}
	}

	public void doFilter(ServletRequest servletReq, ServletResponse servletRep, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)servletReq;
		HttpServletResponse response	 = (HttpServletResponse)servletRep;
		SingleSignOnConfig config = SingleSignOnConfigHolder.getConfig();
		
		if(null == config) {
			log.debug("Single sign on config is null , igore all request");
			chain.doFilter(request, response);
			return;
		}
		
		// Throws StringIndexOutOfBoundsException if the request URI is shorter than the stored
		// context length.
		String uri = request.getRequestURI().substring(this.uriBeginIndex);
		Object uriType = this.pathMap.match(uri);
		if(log.isDebugEnabled()){
			log.debug(new StringBuilder("Current request uri type is[").append(uriType).append("], uri is :[")
					.append(request.getRequestURI()).append("]").toString());
		}
		// The private-operation check comes first, so that path is handled even if a list or logon
		// entry would also fit it.
		if(SingleSignOnConstants.URI_TYPE.OPERATION_HANDLE_URI.equals(uriType)){
			handlePrivateOperation(request, response, chain, config);
		}else if(SingleSignOnConstants.URI_TYPE.LOGON_URI.equals(uriType) && matchLogonParams(request) ){
			/**
			 * 登入处理使用的是专门的请求地址
			 */
			handleSingleSignOn(request, response, chain, config);
		}else if(SingleSignOnConstants.URI_TYPE.LOGOUT_URI.equals(uriType) && matchLogoutParams(request)){
			/**
			 * 登出处理使用的是专门的请求地址
			 */
			handleSingleSignOut(request, response, chain, config);
		}else if(logonURISameWithLogoutURI && SingleSignOnConstants.URI_TYPE.LOGOUT_URI.equals(uriType)
				&& matchLogonParams(request)){
			// When the paths are shared, the match may report LOGOUT_URI; the logon parameters
			// then decide whether this is really a logon.
			handleSingleSignOn(request, response, chain, config);
		}else{
			// Also reached when a logon or logout path matched but its parameters did not, so that
			// request is treated like any other.
			doDefaultProcess(request, response, chain, config, uriType);
		}
	}

	public void destroy() {
	}

	/**
	 * 判断用户是否已经登录
	 * @param request 
	 * @param response
	 * @return true用户已经登录，false用户未登录
	 */
	public boolean hasLoggon(HttpServletRequest request,HttpServletResponse response){
		// Passing true creates a session if none exists, so a later getSession() in saveTarget
		// returns this same session.
		HttpSession session = request.getSession(true);
		if(session.getAttribute(SingleSignOnConstants.SSO_LOGON_PRINCIPLE)!=null){
			return true;
		}
		return false;
	}
	
	/**
	 * Pairs are split on "&" and "="; "a=1&b" gives a→"1" and b→"", while "a=1=2" gives a→""
	 * because it splits into three parts.
	 */
	private void markParams(String queryString,Map<String,String> paramsMap){
		String[] params = queryString.split("&");
		for (String param : params) {
			String[] split = param.split("=");
			if(split.length == 2){
				paramsMap.put(split[0], split[1]);
			}else{
				paramsMap.put(split[0], "");
			}
		}
	}

	/**
	 * An empty map matches every request; a key mapped to "" needs the parameter to be present and
	 * empty, because an absent one returns null.
	 */
	private boolean matchLogoutParams(HttpServletRequest request) {
		Set<String> keySet = this.logoutParams.keySet();
		for (String key : keySet) {
			String value = this.logoutParams.get(key);
			if(!value.equals(request.getParameter(key))){
				return false;
			}
		}
		return true;
	}

	private boolean matchLogonParams(HttpServletRequest request) {
		Set<String> keySet = this.logonParams.keySet();
		for (String key : keySet) {
			String value = this.logonParams.get(key);
			if(!value.equals(request.getParameter(key))){
				return false;
			}
		}
		return true;
	}
	
	
	private void handlePrivateOperation(HttpServletRequest request, 
			HttpServletResponse response, FilterChain chain, SingleSignOnConfig config)
			throws ServletException,
			IOException {
		log.debug("Match the private operation uri ,begin logon process...");
		try{
			service.handlePrivateOperation(request, response, chain, config);
		}catch(SingleSignOnException e){
			throw new ServletException(e);
		}
	}

	private void handleSingleSignOn(HttpServletRequest request, 
			HttpServletResponse response, FilterChain chain, SingleSignOnConfig config)
			throws ServletException,
			IOException {
		log.debug("Match the logon uri ,begin logon process...");
		try{
			service.handleSingleSignOn(request, response, chain, config);
		}catch(SingleSignOnException e){
			throw new ServletException(e);
		}
	}
	
	private void handleSingleSignOut(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain, SingleSignOnConfig config)
			throws ServletException,
			IOException {
		log.debug("Match the logout uri ,begin logout process...");
		try{
			service.handleSingleSignOut(request, response, chain, config);
		}catch(SingleSignOnException e){
			throw new ServletException(e);
		}
	}
	
	private void doDefaultProcess(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain, SingleSignOnConfig config, Object uriType)
			throws ServletException,
			IOException {
		if(hasLoggon(request, response)){
			//已经登录，忽略所有请求
			log.debug("User has logon, ignore all request");
			chain.doFilter(request, response);
		}else { //用户没有登录
			//黑名单中的地址，或白名单机制下未匹配的地址，将用户重定向到单点登录服务器上
			if(SingleSignOnConstants.URI_TYPE.BLACK_URI.equals(uriType) || (uriType == null && !useBlackMechanism)){
				String target = saveTarget(request);
				String ssoURL = service.getSingleSignOnURL(config);
				//没有设置到达URL就需要将其重定向到本次请求的页面
				if(config.getTargetURL()==null || config.getTargetURL().trim().equals("")){
					ssoURL += "&target="+URLEncoder.encode(target,"iso-8859-1");
				}
				log.debug(new StringBuilder("Redirect to the single-sign-on URL:[")
						.append(ssoURL).append("]").toString());
				// Needs an uncommitted response; sendRedirect throws IllegalStateException once
				// the response is committed.
				response.sendRedirect(ssoURL);
			}else{
				//其余请求直接放行
				log.debug("Ignore the current request");
				chain.doFilter(request, response);
			}
		}
	}
	
	/**
	 * 设置重定向目标
	 * @param request
	 * @return 本次请求的完整URL
	 */
	private String saveTarget(HttpServletRequest request){
		// getRequestURL excludes the query string, so it is appended here to keep the full address
		// the user asked for.
		String requestURL = request.getRequestURL().toString();
		String queryString = request.getQueryString();
		HttpSession session = request.getSession();
		if(queryString!=null){
			requestURL+="?"+queryString;
		}
		// Stored in the session as well as returned, so the page stays available after the
		// redirect even when a fixed target URL is configured.
		session.setAttribute("TARGET_URI_NAME", 
				requestURL);
		log.debug(
				new StringBuilder("TARGET URI:")
				.append(session.getAttribute("TARGET_URI_NAME"))
				.toString());
		return requestURL;
	}
	
}
