package small.danfer.sso;

import java.io.File;
import java.net.URI;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 单点登录配置管理类
 * 
 */
public class SingleSignOnConfigHolder {

	private static Logger log = LoggerFactory.getLogger(SingleSignOnConfigHolder.class);

	private static SingleSignOnConfigLoader loader = new SingleSignOnConfigLoader();

	private static SingleSignOnConfig config;

	// 配置文件路径，默认在classpath路径下
	private static String configFilePath = "sso-config.properties";

	// 保存配置文件最后一次修改时间
	private static long lastModified = 0;

	// 是否自动重新加载,默认true
	private static boolean autoReload = true;

	/**
	 * 获取配置类
	 * 
	 * @return config
	 */
	public static SingleSignOnConfig getConfig() {

		// Every call checks the file timestamp while autoReload is on. Setting the path to null
		// skips the check. The result is null when the file is missing.
		if (autoReload && configFilePath != null) {

			autoReload();

		}

		return config;

	}

	/**
	 * 将给定的对象设置成当前工作配置
	 * 
	 * @param config
	 *            SingleSignOnConfig
	 */
	public static synchronized void setConfig(SingleSignOnConfig config) {

		SingleSignOnConfigHolder.config = config;

	}

	/**
	 * 设置拦截器配置文件URL
	 * 
	 * @param path
	 *            配置文件路径，classpath或文件系统路径都是支持的
	 */
	public static void setConfigFilePath(String path) {

		SingleSignOnConfigHolder.configFilePath = path;

	}

	/**
	 * 设置获取配置时是否自动重新加载配置文件
	 * 
	 * @param auto
	 *            是否自动重新加载
	 */
	public static void setAutoReload(boolean auto) {

		SingleSignOnConfigHolder.autoReload = auto;

	}

	/**
	 * 检查配置文件是否修改过，如果修改了就将其装载进来
	 */
	public static synchronized void autoReload() {

		// A classpath hit in a folder is that file, its URL decoded; one inside a jar has no file
		// and is read once through the class loader. Otherwise the text is taken as a file system
		// path.
		URL url = SingleSignOnConfigLoader.class.getClassLoader().getResource(configFilePath);

		// 这里如果url有值，则以此为绝对路径
		File file = url == null ? new File(configFilePath) : "file".equals(url.getProtocol()) ? new File(URI.create(url.toString())) : null;

		if (file != null && !file.exists()) { // 如果文件不存在是不会加载配置信息的

			if (log.isDebugEnabled()) {

				log.debug(new StringBuilder("The config file does not exist ：[").append(file.getAbsolutePath()).append("]").toString());

			}

			// 将配置重置为null
			config = null;

			// Resetting to 0 means the file is reloaded as soon as it reappears, whatever its
			// timestamp.
			lastModified = 0;

		} else if (file == null ? config == null : file.lastModified() > lastModified) {

			log.debug("The config file has not changed , begin to load");

			try {

				// loader.load also installs the config through setConfig. The timestamp advances
				// only on success, so on failure the previous config stays and the next call
				// retries.
				config = file == null ? loader.load(configFilePath) : loader.load(file);

				lastModified = file == null ? 0 : file.lastModified();

			} catch (Exception e) {

				// 这里仅仅只是提示，不需要抛出异常
				log.warn(e.getMessage(), e);

			}

		} else {

			log.debug("The config file has not changed , does not need to load");

		}

	}

}
