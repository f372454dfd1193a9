/*
 * Obtains credentials from the identity user center. getERPAccessToken reflectively asks the login
 * service for an authorization ticket for the current user and account, then exchanges it by POST
 * for an access token. getLLMSecret sends that token as an "accessToken" header in a GET to the
 * LLM secret endpoint, taking the base URL from the tenant property bos_svc_iga_config_info. Both
 * HTTP helpers make up to three attempts with linear backoff. Every public method reports failure
 * by returning null rather than throwing. Each call builds its own HTTP client with the fixed
 * timeouts, so no connection state is shared between calls.
 */
package kd.qmc.pqt.new8d.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 主要用于多云iga身份组件用户中心鉴权获取accessToken
 */
public class IgaClientUtils {

	private static final Log logger =  LogFactory.getLog(IgaClientUtils.class);
	private static final String LOGINAUTHENTICATION_SERVICE_CLASSNAME = "kd.bos.login.service.impl.LoginAuthenticationServiceImpl";
	
	// HTTP客户端配置常量
	private static final int CONNECT_TIMEOUT = 5000; // 连接超时时间(毫秒)
	private static final int SOCKET_TIMEOUT = 10000; // 读取超时时间(毫秒)
	private static final int CONNECTION_REQUEST_TIMEOUT = 3000; // 请求连接超时时间(毫秒)
	/**
	 * Counts retries after the first attempt, so both loops make at most three attempts
	 * (retryCount 0, 1 and 2).
	 */
	private static final int MAX_RETRIES = 2; // 最大重试次数
	
	/**
	 * 创建配置好的HTTP客户端
	 * @return 配置好的CloseableHttpClient实例
	 */
	private static CloseableHttpClient createHttpClient() {
		// The connect timeout is 5 s, the socket read timeout 10 s, and the wait to lease a pooled
		// connection 3 s. Retries come only from the loops in the two send methods.
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(CONNECT_TIMEOUT)
				.setSocketTimeout(SOCKET_TIMEOUT)
				.setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT)
				.build();
		
		return HttpClients.custom()
				.setDefaultRequestConfig(requestConfig)
				.build();
	}


	/**
	 * 获取用户中心的accessToken
	 *
	 * @return accessToken，获取失败时返回null
	 */
	public static String getERPAccessToken(String baseUrl) {
		if (baseUrl == null || baseUrl.isEmpty()) {
			logger.error("获取用户中心accessToken失败：baseUrl为空");
			return null;
		}

		String ticket = null;
		try {
			logger.info("开始获取用户中心ticket");
			// The service is resolved by class name and its method by reflection. If the service
			// or the (HttpServletRequest, Account, String) signature cannot be found, the
			// exception lands in the catch below and ticket stays null.
			Object ticketService = TypesContainer.getOrRegisterSingletonInstance(LOGINAUTHENTICATION_SERVICE_CLASSNAME);

			if (null != ticketService) {
				Class<?> ticketServiceClazz = ticketService.getClass();
				Method ticketServiceMethod = ticketServiceClazz.getMethod("generateAuthorizaCode", TypesContainer.getOrRegister("javax.servlet.http.HttpServletRequest"), TypesContainer.getOrRegister("kd.bos.dc.api.model.Account"),
						String.class);

				Long userId = RequestContext.get().getCurrUserId();
				Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());

				// The request argument is passed as null, and the user id is passed as its decimal
				// string.
				Object ticketObj = ticketServiceMethod.invoke(ticketService, null, account, String.valueOf(userId));

				if (ticketObj instanceof Map) {
					// The ticket is the "code" entry of the returned map. Any non-map result
					// leaves ticket null.
					Object code = ((Map) ticketObj).get("code");
					ticket = code != null ? code + "" : null;
				}

				// ticket 属于凭证，日志中不输出明文
				logger.info("ticket:{}, user:{}", ticket != null ? "******" : null, userId);
			}
		} catch (Exception error) {
			logger.error("获取用户中心ticket异常: {}", error.getMessage(), error);
		}

		// Without a ticket no HTTP call is made at all.
		if (ticket == null) {
			return null;
		}

		// baseUrl is concatenated as is, so it must end with a slash. For example, "x/" gives
		// "x/kapi/v3/oauth/access_token".
		String url = baseUrl + "kapi/v3/oauth/access_token";
		logger.info("用户中心获取token url：{}", url);

		JSONObject requestData =  new JSONObject();
		requestData.put("source_platform", "cosmic_erp");
		requestData.put("iga_client_id", "cosmic_erp");
		requestData.put("ticket", ticket);
		requestData.put("grant_type", "authorization_ticket");

		// Null here means all three POST attempts failed or the wait between them was interrupted.
		String requestResult = sendPostRequest(url, requestData.toJSONString());
		if (requestResult == null) {
			return null;
		}

		String accessToken = null;
		try {
			JSONObject resultObj = JSON.parseObject(requestResult);
			// A response without an access_token field yields null. A body that is not valid JSON
			// is caught and also gives null.
			accessToken = resultObj.getString("access_token");
		} catch (Exception e) {
			logger.error("解析用户中心accessToken响应失败: {}", e.getMessage());
			return null;
		}
		logger.info("用户中心获取accessToken成功");
		return accessToken;
	}

	/**
	 * 获取LLM API Key
	 * @param token 用户中心accessToken
	 * @param agentNum 智能体编号
	 * @return API Key，如果获取失败返回null
	 */
	public static String getLLMSecret(String token, String agentNum) {
		logger.info("getLLMSecret - agentNum: {}", agentNum);

		if (token == null || token.isEmpty()) {
			logger.error("getLLMSecret - token为空");
			return null;
		}

		if (agentNum == null || agentNum.isEmpty()) {
			logger.error("getLLMSecret - agentNum为空");
			return null;
		}

		try {
			RequestContext rc = RequestContext.get();
			String tenantId = rc.getTenantId();
			String igaConfig = SystemPropertyUtils.getProptyByTenant("bos_svc_iga_config_info", tenantId);

			if (igaConfig == null || igaConfig.isEmpty()) {
				logger.error("getLLMSecret - 缺少用户中心变量: bos_svc_iga_config_info");
				return null;
			}

			// The property is comma-separated and only its first entry is used as the base URL,
			// with the same trailing-slash expectation. For example, "a/,b" gives "a/".
			String baseUrl = igaConfig.split(",")[0];

			// agentNum is URL-encoded as UTF-8 so that reserved characters survive in the query
			// string.
			String url = baseUrl + "kapi/v3/secm/iga/llm/getLLMSecret?agentNum=" + URLEncoder.encode(agentNum, "UTF-8");
			logger.info("getLLMSecret - 请求URL: {}", url);

			Map<String, String> headers = new HashMap<>();
			headers.put("accessToken", token);
			headers.put("Content-Type", "application/json");

			String result = sendHttpGetWithRetry(url, headers);
			logger.info("getLLMSecret - 响应结果: {}", result != null ? "获取成功" : "获取失败");

			if (result != null) {
				JSONObject resultObj = JSON.parseObject(result);
				// The key is read from the "data" field. A missing or empty value falls through to
				// the error log and null.
				String apiKey = resultObj.getString("data");
				if (apiKey != null && !apiKey.isEmpty()) {
					logger.info("getLLMSecret - 成功获取API Key");
					return apiKey;
				}
			}

			logger.error("getLLMSecret - 未能从响应中获取API Key");
			return null;

		} catch (Exception e) {
			// Catches JSON parse failures and encoding errors as well as a missing request
			// context, and turns them all into null.
			logger.error("getLLMSecret - 异常: {}", e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 带重试机制发送HTTP GET请求
	 * 
	 * @param url 请求URL
	 * @param headers 请求头
	 * @return 响应内容，失败返回null
	 */
	public static String sendHttpGetWithRetry(String url,java.util.Map<String, String> headers) {
		// One client serves every attempt and is closed by try-with-resources. A non-200 status is
		// turned into an IOException, so it takes the same retry path as a network error.
		int retryCount = 0;
		IOException lastException = null;
		
		try (CloseableHttpClient client = createHttpClient()) {
			while (retryCount <= MAX_RETRIES) {
				HttpGet httpGet = new HttpGet(url);
				
				// 添加请求头
				if (headers != null && !headers.isEmpty()) {
					for (java.util.Map.Entry<String, String> entry : headers.entrySet()) {
						httpGet.setHeader(entry.getKey(), entry.getValue());
					}
				}
				
				try {
					try (CloseableHttpResponse response = client.execute(httpGet)) {
						HttpEntity entity = response.getEntity();
						int statusCode = response.getStatusLine().getStatusCode();
						
						if (statusCode == 200) {
							return EntityUtils.toString(entity, "UTF-8");
						} else {
							// The body of an error response is not read. Only the status code goes
							// into the exception.
							throw new IOException("HTTP error, statusCode: " + statusCode);
						}
					}
				} catch (IOException e) {
					lastException = e;
					if (retryCount < MAX_RETRIES) {
						logger.info("GET请求失败，正在进行第 {} 次重试...", retryCount + 1);
						try {
							// The wait is 1 s after the first failure and 2 s after the second.
							// There is no wait after the third failure, so the backoff adds at
							// most 3 s. An interrupt restores the thread's flag and returns null
							// at once.
							Thread.sleep(1000L * (retryCount + 1)); // 线性退避
						} catch (InterruptedException ie) {
							Thread.currentThread().interrupt();
							logger.error("GET请求重试等待被中断");
							return null;
						}
					}
					retryCount++;
				}
			}
			
			logger.error("GET请求失败，已达到最大重试次数: {}", MAX_RETRIES);
			return null;
		} catch (IOException e) {
			logger.error("GET请求异常: {}", e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 发送POST请求
	 *
	 * @param url API地址
	 * @param jsonBody JSON请求体
	 * @return 响应结果，失败返回null
	 */
	public static String sendPostRequest(String url, String jsonBody) {
		logger.info("POST请求 - url: {}", url);
		
		// Each attempt creates and closes a fresh client. Both a non-200 status and any exception
		// wait 2 s and then 4 s before the next try. After the third failed attempt the loop ends
		// without waiting.
		for (int retryCount = 0; retryCount <= MAX_RETRIES; retryCount++) {
			try (CloseableHttpClient client = createHttpClient()) {
				HttpPost httpPost = new HttpPost(url);
				httpPost.addHeader("Content-Type", "application/json");
				
				StringEntity entity = new StringEntity(jsonBody, "UTF-8");
				httpPost.setEntity(entity);
				
				HttpResponse response = client.execute(httpPost);
				int statusCode = response.getStatusLine().getStatusCode();
				
				if (statusCode == 200) {
					// Only status 200 counts as success. Any other 2xx status is retried like a
					// failure.
					return EntityUtils.toString(response.getEntity(), "UTF-8");
				}
				
				logger.warn("POST请求失败，状态码: {}", statusCode);
				
				// 如果还有重试机会，等待后重试
				if (retryCount < MAX_RETRIES) {
					try {
						Thread.sleep(2000L * (retryCount + 1));
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						logger.error("POST请求重试等待被中断");
						return null;
					}
				}
			} catch (Exception e) {
				logger.error("POST请求异常: {}", e.getMessage(), e);
				// 如果还有重试机会，等待后重试
				if (retryCount < MAX_RETRIES) {
					try {
						Thread.sleep(2000L * (retryCount + 1));
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						logger.error("POST请求重试等待被中断");
						return null;
					}
				}
			}
		}
		
		logger.error("POST请求失败，已达到最大重试次数: {}", MAX_RETRIES);
		return null;
	}
}
