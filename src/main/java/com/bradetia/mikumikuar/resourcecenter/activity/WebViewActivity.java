/*
 * Drives a step-by-step guide for downloading one resource, showing each of its user manuals in a
 * WebView while Previous, Next and Redo buttons move currentStep and call gotoStep. gotoStep loads
 * a remote page, an in-app link page, an in-app page that calls a download wrapper, or a fetched
 * remote page rewritten by a page modifier. Ordinary file downloads go through the WebView's
 * DownloadListener to the system DownloadManager, and DownloadMonitorService is told about the
 * enqueued id. Generated pages instead call a WrapperAdapter registered as a JavaScript interface,
 * which runs the wrapper on the network executor and passes the saved file to ResourceProcessors.
 * Password checks compare PasswordMasker masks through chained SettableFutures, and loadCount and
 * wrapperPageShown are shared across threads to drop stale fetches and to gate wrapper calls.
 */
package com.bradetia.mikumikuar.resourcecenter.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.bradetia.mikumikuar.Options;
import com.bradetia.mikumikuar.R;
import com.bradetia.mikumikuar.activity.MainActivity;
import com.bradetia.mikumikuar.resourcecenter.globalresource.GlobalExecutors;
import com.bradetia.mikumikuar.resourcecenter.model.AfterDownloadAction;
import com.bradetia.mikumikuar.resourcecenter.model.ResourceInfo;
import com.bradetia.mikumikuar.resourcecenter.model.UserMaunal;
import com.bradetia.mikumikuar.resourcecenter.options.Paths;
import com.bradetia.mikumikuar.resourcecenter.options.ResourceCenterOptions;
import com.bradetia.mikumikuar.resourcecenter.pagemodifyer.PageModifyer;
import com.bradetia.mikumikuar.resourcecenter.pagemodifyer.PageModifyers;
import com.bradetia.mikumikuar.resourcecenter.resourcecenter.PasswordMasker;
import com.bradetia.mikumikuar.resourcecenter.resourcecenter.ResourceCenter;
import com.bradetia.mikumikuar.resourcecenter.resourcecenter.ResourceProcessors;
import com.bradetia.mikumikuar.resourcecenter.service.DownloadMonitorService;
import com.bradetia.mikumikuar.resourcecenter.wrappers.DownloadWrapper;
import com.bradetia.mikumikuar.resourcecenter.wrappers.DownloadWrapper.WrapperState;
import com.bradetia.mikumikuar.resourcecenter.wrappers.Wrappers;
import com.bradetia.mikumikuar.utils.NetResourceUtils;
import com.bradetia.mikumikuar.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Expects a serializable ResourceInfo under the extra "resourceInfo" and an int "type" that
 * defaults to the model type; the manual list must not be empty, because onCreate opens step 0.
 */
public class WebViewActivity extends Activity{
	private static final String TAG = "WebViewActivity";
	
	/**
	 * The manual of the step last passed to gotoStep. The download listener and WrapperAdapter
	 * read it when they run, so their checks follow whichever step is showing at that moment.
	 */
	private UserMaunal currentUserManual;
	private ProgressBar progressBar;
	
	/**
	 * Every wrapper-download notice passes this same id to showInform.
	 */
	private static int INFORM_ID = -2;
	/**
	 * Format with four %s slots: the JavaScript interface name, the quoted output path, the items
	 * of the JS array, and the quoted password mask or the literal null. For example, wrapper "w",
	 * params "'a','b'" and mask "m" give window.w.download('<path>',new Array('a','b'),'m'), which
	 * reaches the three-argument WrapperAdapter.download.
	 */
	private static final String WRAPPER_DOWNLOAD_PAGE = 	"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">" +
			 											"<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"zh-CN\" dir=\"ltr\">" +
			 											"<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />" +
			 											"<script type=\"text/javascript\">" +
									 					"function download() {" +
									 					"window.%s.download(%s,new Array(%s),%s);}</script></head>" + 
									 					"<body><input type=\"button\" value=\"点我开始下载\"" + 
									 					"onClick=\"download()\" />" + 
									 					"<p><br/>说明:<br/>" + 
									 					"1.这个页面仅仅是为了解决部分网站对部分手机的浏览器不兼容而出现的，如果您在上一步能正常下载，请直接跳过这一步，不要点上面的按钮。" + 
									 					"<br/>" + 
									 					"2.点击上面的按钮后，MikuMikuAR会模拟电脑浏览器的行为，下载上一步中的资源。" + 
									 					"<br/>" + 
									 					"3.下载过程中不会有进度条，也不会在安卓的下载管理器中看到下载项目。" + 
									 					"<br/>" + 
									 					"4.这个下载页面由MikuMikuAR自动生成，并非来自于网络。" + 
									 					"<br/></p></body></html>";
	
	/**
	 * url以@开头的步骤显示的链接页面
	 */
	private static final String LINK_DOWNLOAD_PAGE = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">" +
			"<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"zh-CN\" dir=\"ltr\">" +
			"<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/></head>" +
			"<p>如果您在上一步无法下载，请点击下面的链接开始下载。否则，请直接跳过这一步。</p>" +
			"<a href=\"%s\">%s</a>" +
			"</p></body></html>";
	
	/**
	 * Loaded in place of a wrapper page when Options.getStorageRootPath() returns null.
	 */
	private static final String NO_SD_PAGE = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">" +
											"<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"zh-CN\" dir=\"ltr\">" + 
											"<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />" +
											"</head>" + 
											"<body><p>无法读写您的存储器，无法下载。" + 
											"请确认您的手机没有插在电脑上并启用U盘模式。" + 
											"然后点击应用界面上的“这步重来”重试</p>" +
											"</body>" +
											"</html>";
	/**
	 * Index into the manual list, kept within 0..size-1 by the button handlers. It is also sent to
	 * the download service as manualIndex and selects the actions used by the password helpers.
	 */
	private int currentStep = 0;
	private WebView webView;
	private TextView  txtTip;
	private TextView txtStep;
	
	private Button btnPrev;
	private Button btnNext;
	private Button btnCurrent;
	private ResourceInfo resourceInfo;
	private DownloadManager downloadManager;
	private int resourceType;
	
	/**
	 * Generation counter. gotoStep and every non-data page start increment it. A background page
	 * fetch captures its value and discards the result if the count has changed; for example,
	 * pressing Next during a fetch bumps it, so the rewritten page for the old step is never
	 * shown.
	 */
	private volatile int loadCount = 0;
	/**
	 * Set by the Redo button and cleared by the next page start.
	 */
	private volatile boolean refreshed = false;
	/** 当前显示的是应用生成或修改的下载页面时才为true，只有这时页面才能调用wrapper下载 */
	private volatile boolean wrapperPageShown = false;
	
	/**
	 * Wrapper task broadcasts carry the task name under "name" plus "progress" (percent) or
	 * "status" (a WrapperState value).
	 */
	public static String ACTION_PROGRESS_CHANGE = "com.bradetia.mikumikuarresourcecenter.progressChange";
	public static String ACTION_STATUS_CHANGE = "com.bradetia.mikumikuarresourcecenter.statusChange";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webpage);
		// Must run before the WebView settings below, since it assigns webView.
		initUIComponents();
		// This is only the initial state; gotoStep switches JavaScript per step from the manual's
		// disableJs flag.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setSupportZoom(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// Registers one JavaScript interface per wrapper before any page loads, so a page's
		// window.<wrapperName> reaches that wrapper through its adapter.
		addWrappersToWebView();
		webView.requestFocus();
		webView.setWebViewClient(new DefaultWebViewClient());
		webView.setWebChromeClient(new DefaultWebChromeClient());
		// Download flow: if the step has no resource, the user is only asked to confirm. Otherwise
		// the user must first pass the password check, and then the size check, before
		// downloadResource runs.
		webView.setDownloadListener(new DownloadListener(){
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					final long contentLength) {
				// Reused by both confirmation dialogs, so "yes" always enqueues the same captured
				// url and headers.
				DialogInterface.OnClickListener downloadClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadResource(url, userAgent, contentDisposition, mimetype,
								contentLength);
					}
				};
				// An expected length of -1 marks a step without a resource, so neither the
				// password nor the size is checked.
				if(currentUserManual.getExpectedLength() == -1) {
					new AlertDialog.Builder(WebViewActivity.this)
					  .setTitle("提示")
					  .setMessage("您即将下载一个文件，但当前页面没有资源。您确定还要下载这个文件吗？")
					  .setPositiveButton("是", downloadClickListener)
					  .setNegativeButton("否", null)
					  .show();
				} else {
					//检查密码
					String maskedPassword = getCurrentMaskedPassword();
					// The mask comes from the first extract action of the current step; a null or
					// empty mask resolves to true at once with no prompt.
					final SettableFuture<Boolean> doesUserInputCorrectPassword = userInputPassword(maskedPassword);
					// Runs on the local IO executor once the password future is set. If get()
					// throws, shouldDownload stays false and nothing is downloaded.
					doesUserInputCorrectPassword.addListener(new Runnable() {
						public void run() {
							boolean shouldDownload = false;
							try {
								shouldDownload = doesUserInputCorrectPassword.get();
							} catch (Exception e) {
							}
							if(shouldDownload) {
								//检查下载的大小
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The size is compared only when the expected length is
										// positive. For example, expected 1048576 against a
										// contentLength of 2048 asks first, while an expected
										// length of 0 downloads directly.
										if(currentUserManual.getExpectedLength() > 0 &&
												contentLength != currentUserManual.getExpectedLength()) {
											new AlertDialog.Builder(WebViewActivity.this)
											  .setTitle("提示")
											  .setMessage("您即将下载的文件似乎不是这个资源。\n这个资源的大小是"
											  		+ currentUserManual.getExpectedLength() + "字节。" 
											  		+ "\n您要下载的文件大小是" + contentLength + "字节。" 
											  		+ "\n要继续下载吗？")
											  .setPositiveButton("是", downloadClickListener)
											  .setNegativeButton("否", null)
											  .show();
										} else {
											downloadResource(url, userAgent, contentDisposition, mimetype,
													contentLength);
										}
									}
								});
								
							}
						}
					}, GlobalExecutors.getLocalIoExecutor());
				}
			}
		});
		// Read before gotoStep(0) below, which depends on resourceInfo.
		resourceInfo = (ResourceInfo) getIntent().getSerializableExtra("resourceInfo");
		resourceType = getIntent().getIntExtra("type", ResourceCenter.RESOURCE_TYPE_MODEL);
		btnPrev.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Bounds keep currentStep within the manual list; pressing at either end does
				// nothing.
				if(currentStep > 0) {
					currentStep --;
					gotoStep(currentStep);
				}
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int manualSize = resourceInfo.getUserMaunals().size();
				if(currentStep < manualSize - 1) {
					currentStep ++;
					gotoStep(currentStep);
				}
			}
		});
		btnCurrent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks a reload of the same step; gotoStep still bumps loadCount, so a pending
				// fetch for this step is dropped and restarted.
				refreshed = true;
				gotoStep(currentStep);
			}
		});
		// Opens the first manual; List.get throws if the list is empty.
		gotoStep(0);
	}
	
	private void addWrappersToWebView() {
		Map<String, DownloadWrapper> wrappers = Wrappers.getAllWrappers();
		for(Map.Entry<String, DownloadWrapper> entry : wrappers.entrySet()) {
			String wrapperName = entry.getKey();
			webView.addJavascriptInterface(new WrapperAdapter(entry.getValue()), wrapperName);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Replaces the current page with an empty document before the WebView is destroyed.
		webView.loadData("", "text/html", "utf-8");
		webView.destroy();
		super.onDestroy();
	}

	/**
	 * With no storage root, only a toast is shown and nothing is enqueued. Otherwise the file is
	 * queued in DownloadManager to the download cache, named by URLUtil.guessFileName from the
	 * url, Content-Disposition and mime type.
	 */
	private void downloadResource(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		String sdPath = Options.getStorageRootPath();
		if(sdPath == null) {
			Toast.makeText(this, "存储器不可用", Toast.LENGTH_SHORT).show();
		} else {
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
			request.setAllowedOverRoaming(true);
			String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
			request.setTitle(fileName);
			request.setDescription(fileName);
			// The cache directory is created first so that the destination URI points into an
			// existing folder.
			new File(sdPath + Paths.DOWNLOAD_CACHE).mkdirs();
			request.setDestinationUri(Uri.fromFile(new File(sdPath + Paths.DOWNLOAD_CACHE + fileName)));
			request.setVisibleInDownloadsUi(true);
			request.setMimeType(mimetype);
			long id = downloadManager.enqueue(request);
			sendRequestToDownloadService(id, resourceInfo);
			Toast.makeText(this, "开始下载\"" + resourceInfo.getTitle() + "\"", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Hands the enqueued id to DownloadMonitorService, together with the resource serialized as
	 * Gson JSON, the current step index and the resource type.
	 */
	private void sendRequestToDownloadService(long id, ResourceInfo resourceInfo) {
		Intent intent = new Intent(this, DownloadMonitorService.class);
		intent.putExtra("id", id);
		intent.putExtra("info", new Gson().toJson(resourceInfo));
		intent.putExtra("manualIndex", currentStep);
		intent.putExtra("type", resourceType);
		startService(intent);
	}
	
	private void initUIComponents() {
		webView = (WebView)findViewById(R.id.wv);
		txtTip = (TextView)findViewById(R.id.txtTip);
		txtStep = (TextView)findViewById(R.id.txtStep);
		btnPrev = (Button)findViewById(R.id.btnPrevPage);
		btnNext = (Button)findViewById(R.id.btnNextPage);
		btnCurrent = (Button) findViewById(R.id.btnRefresh);		
		progressBar = (ProgressBar) findViewById(R.id.webViewProgress);
		// Matches the 0-100 range reported by WebChromeClient.onProgressChanged.
		progressBar.setMax(100);
	}
	
	/**
	 * 前往指定的说明页面，并将界面上的各个文本框调整好。
	 * @param step 指定页面的所属步骤。
	 */
	private void gotoStep(int step) {
		// Bumping the counter invalidates any fetch started for an earlier step, and the wrapper
		// flag stays off unless this step shows a generated or modified page.
		loadCount ++;
		wrapperPageShown = false;
		currentUserManual = resourceInfo.getUserMaunals().get(step);
		txtTip.setText(StringUtils.replaceVars(currentUserManual.getTip()));
		txtStep.setText("第" + (step + 1) + "步，共" + resourceInfo.getUserMaunals().size() + "步");
		
		btnPrev.setEnabled(step > 0);
		btnNext.setEnabled(currentStep <= resourceInfo.getUserMaunals().size() - 2);
		
		String url = currentUserManual.getUrl();
		// Set before any load below, so the new page starts with this step's JavaScript setting.
		webView.getSettings().setJavaScriptEnabled(!currentUserManual.getDisableJs());
		// "#" and "$" mark wrapper steps, whose page is generated locally and is allowed to call
		// wrappers.
		if(url.startsWith("#") || url.startsWith("$")) {
			wrapperPageShown = true;
			webView.loadData(generateDownloadPage(step, url), "text/html; charset=UTF-8", "UTF-8");
		} else if(url.startsWith("@")) {
			String link = url.substring(1);
			String html = String.format(LINK_DOWNLOAD_PAGE, link, link);
			webView.loadData(html, "text/html; charset=UTF-8", "UTF-8");
		} else {
			UserMaunal userMaunal = currentUserManual;
			final String modifyerName = userMaunal.getModify();
			// A page is rewritten only when the manual names a modifier, gives modify params, and
			// the page-modify option is on; otherwise, or if the modifier name is unknown, the url
			// loads as is.
			if(modifyerName != null && userMaunal.getModityParams() != null && ResourceCenterOptions.isModifyPage()) {
				final String sdPath = Options.getStorageRootPath();
				if(sdPath == null) {
					webView.loadUrl(url);
				} else {
					final PageModifyer modifyer = PageModifyers.getModifyer(modifyerName);
					if(modifyer != null) {
						// A blank data page is shown while fetching. Its data: start does not bump
						// loadCount, so the fetch below is not cancelled by it.
						webView.loadData("<html></html>", "text/html", "UTF-8");
						loadCount ++;
						// Captured after this step's own increments; any later gotoStep or real
						// page start makes the value differ.
						final int expectedLoadCount = loadCount;
						// A value below 100 makes the progress bar visible during the fetch.
						changeProgress(5);
						GlobalExecutors.getNetIoExecutor().execute(new Runnable() {
							@Override
							public void run() {
								String originalPage = NetResourceUtils.fetchUrl(url);
								// Checked before the modifier runs and again before posting, so a
								// step change at any point discards the result.
								if(loadCount == expectedLoadCount) {
									String fileName = sdPath + Paths.WRAPPER_CACHE 
											+ resourceInfo.getLocalFolderName() 
											+ "_" + step;
									List<String> params = new ArrayList<String>();
									// The first param is the quoted output path, built as storage
									// root + wrapper cache + local folder name + "_" + step, the
									// same naming as generateDownloadPage; the manual's params
									// follow unchanged.
									params.add("'" + fileName + "'");
									for(String s : userMaunal.getModityParams()) {
										params.add(s);
									}
									final String changedPage = modifyer.modifyPage(originalPage, params);
									if(loadCount == expectedLoadCount) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												wrapperPageShown = true;
												// The original url serves as base so relative links
												// resolve against the remote site, and the flag is
												// set first so the rewritten page may call wrappers.
												webView.loadDataWithBaseURL(url, changedPage, null, "UTF-8", null);
											}
										});
									}
								}
							}
						});
					} else {
						webView.loadUrl(url);
					}
				}
				
			} else {
				webView.loadUrl(url);
			}
			
		}
	}
	
	/**
	 * 生成文件下载页面的代码
	 * @param step 要生成文件下载页面的步骤
	 * @return 文件下载页面的HTML代码
	 */
	private String generateDownloadPage(int step, String fakeUrl) {
		// Parses the step url. For "$w@@@'a','b'$$$m" the leading character is dropped, giving
		// wrapper "w", params "'a','b'" and mask "m". Without "@@@" the whole rest is the wrapper
		// name and the params are empty.
		String sdPath = Options.getStorageRootPath();
		String htmlWithParams = null;
		if(sdPath == null) {
			htmlWithParams = NO_SD_PAGE;
		} else {
			String wrapperName;
			String param;
			String maskedPassword = null;
			{
				int pos = fakeUrl.indexOf("@@@");
				if(pos < 0) {
					wrapperName = fakeUrl.substring(1);
					param = "";
				} else {
					wrapperName = fakeUrl.substring(1, pos);
					String paramAndPassword = fakeUrl.substring(pos + 3);
					pos = paramAndPassword.indexOf("$$$");
					// A "#" url never carries a mask: "#w@@@x$$$y" keeps "x$$$y" as the params.
					if(pos < 0 || fakeUrl.startsWith("#")) {
						param = paramAndPassword;
					} else {
						param = paramAndPassword.substring(0, pos);
						maskedPassword = paramAndPassword.substring(pos + 3);
					}
				}
			}
			String fileName = sdPath + Paths.WRAPPER_CACHE 
					+ resourceInfo.getLocalFolderName()
					+ "_" + step;
			// A missing mask becomes the JavaScript literal null, so the adapter receives a Java
			// null and skips the password step.
			htmlWithParams = String.format(WRAPPER_DOWNLOAD_PAGE, wrapperName, "'" + fileName + "'",
					param, maskedPassword == null ? "null" : "'" + maskedPassword + "'");
		}
		return htmlWithParams;
	}
	
	/**
	 * 获得当前步骤解压所需密码的掩码
	 * @return 密码的掩码
	 */
	private String getCurrentMaskedPassword() {
		// Returns the first parameter of the first EXTRACT_FILE action of the current step, or
		// null when there is no such action or it has no parameters; later extract actions are not
		// looked at.
		List<AfterDownloadAction> afterDownloadActions = resourceInfo.getUserMaunals().get(currentStep).getAfterDownloadActions();
		if(afterDownloadActions != null) {
			for(AfterDownloadAction action : afterDownloadActions) {
				if(action.getActionType() == AfterDownloadAction.ActionType.EXTRACT_FILE) {
					List<String> params = action.getParams();
					if(params.size() == 0) {
						return null;
					} else {
						return params.get(0);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 设置解压文件用户输入的密码，这样解压时就不需要用户再输入密码了
	 * @param password 解压文件用户输入的密码
	 */
	private void setUserInputPassword(String password) {
		// Stores the plain password as the tag of every EXTRACT_FILE action that has parameters,
		// so that extraction does not ask for it again.
		List<AfterDownloadAction> afterDownloadActions = resourceInfo.getUserMaunals().get(currentStep).getAfterDownloadActions();
		if(afterDownloadActions != null) {
			for(AfterDownloadAction action : afterDownloadActions) {
				if(action.getActionType() == AfterDownloadAction.ActionType.EXTRACT_FILE) {
					List<String> params = action.getParams();
					if(params.size() != 0) {
						action.setTag(password);
					}
				}
			}
		}
	}
	
	/**
	 * Returns a future that resolves to true at once when no mask is required, and otherwise after
	 * the user enters a matching password or resolves to false on cancel.
	 */
	private SettableFuture<Boolean> userInputPassword(String expectedMaskedPassword) {
		SettableFuture<Boolean> result = SettableFuture.create();
		if(expectedMaskedPassword == null || expectedMaskedPassword.length() == 0) {
			result.set(true);
		} else {
			userInputPassword(expectedMaskedPassword, result);
		}
		return result;
	}
	
	/**
	 * 提示用户输入密码，尝试进行输入，直到密码正确或者取消为止，并将用户输入结果写入到futureToSet中
	 * @param expectedMaskedPassword 密码的掩码
	 * @param futureToSet 用户输入的结果
	 */
	private void userInputPassword(final String expectedMaskedPassword, final SettableFuture<Boolean> futureToSet) {
		// Each wrong entry shows a toast and calls itself again with the same future. Each call
		// returns after adding a listener, so repeated attempts do not deepen the stack. A cancel
		// or any exception sets false.
		final SettableFuture<String> userInput = getUserInput("这个资源解压时需要密码，请输入");
		userInput.addListener(new Runnable(){
			@Override
			public void run() {
				try {
					String userInputString = userInput.get();
					if(userInputString == null) {
						futureToSet.set(false);
					} else if(PasswordMasker.maskPassword(userInputString).equals(expectedMaskedPassword)) {
						setUserInputPassword(userInputString);
						futureToSet.set(true);
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(WebViewActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
							}
						});
						userInputPassword(expectedMaskedPassword, futureToSet);
					}
				} catch (Exception e) {
					futureToSet.set(false);
				}
			}
		}, GlobalExecutors.getLocalIoExecutor());
	}
	
	/**
	 * Builds the dialog on the UI thread, so it can be called from any thread. The future receives
	 * the typed text, which may be empty, on OK, and null on Cancel.
	 */
	private SettableFuture<String> getUserInput(final String tip) {
		final SettableFuture<String> result = SettableFuture.create();
		runOnUiThread(new Runnable() {
			public void run() {
				final EditText editText = new EditText(WebViewActivity.this);
				new AlertDialog.Builder(WebViewActivity.this)
				  .setTitle(tip)
				  .setIcon(android.R.drawable.ic_dialog_info)
				  .setView(editText)
				  .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				    @Override
					public void onClick(DialogInterface dialog, int which) {
						result.set(editText.getText().toString());
					}
				  })
				  .setNegativeButton("取消", new DialogInterface.OnClickListener() {
				    @Override
					public void onClick(DialogInterface dialog, int which) {
						result.set(null);
					}
				  }).show();
			}
		});
		return result;
	}
	
	/**
	 * Compares canonical paths so that ".." segments and links are resolved, and requires the base
	 * plus a separator. With base /sd/c, "/sd/c/../x" becomes /sd/x and fails, and "/sd/cX/a"
	 * fails too. Returns false for null input, a missing storage root, or an IOException.
	 */
	private static boolean isInSimulationCacheFolder(String path) {
		String sdPath = Options.getStorageRootPath();
		if(path == null || sdPath == null) {
			return false;
		}
		try {
			String base = new File(sdPath + Paths.WRAPPER_CACHE).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Appends the first free numeric suffix. If "R" and "R-1" are already in the current tasks,
	 * the result is "R-2".
	 */
	private static String generateWrapperDownloadListenerName(String resourceName) {
		if(Wrappers.getCurrentTasks().containsKey(resourceName)) {
			int i = 1;
			while(true) {
				String result = resourceName + "-" + i;
				if(!Wrappers.getCurrentTasks().containsKey(result)) {
					resourceName = result;
					break;
				}
				i ++;
			}
		}
		return resourceName;
	}
	
	/**
	 * 用于在wrapper上调用的文件下载接口是javascript，而javascript不能直接调用java的代码。
	 * 这里定义了一个类用于wrapper的javascript接口和java的wrapper之间的转换。
	 * java的DownloadWrapper不能直接向webview中注册js接口，所以这里注册这个类。
	 * 然后这个类来调用DownloadWrapper。
	 */
	private class WrapperAdapter {
		
		/**
		 * The wrapper this adapter forwards to; one adapter exists per registered interface name.
		 */
		private DownloadWrapper wrapper;
		public WrapperAdapter(DownloadWrapper wrapper) {
			this.wrapper = wrapper;
		}
		/**
		 * Entry used by the generated page; no password is supplied, so one is prompted for if a
		 * mask is given.
		 */
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void download(String outputFilePath, String[] params,
				String maskedPassword) {
			download(outputFilePath, params, maskedPassword, null);
		}
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void download(final String outputFilePath, final String[] params,
				final String maskedPassword, String inputedPassword) {
			// Calls are ignored unless a generated or modified page is showing and the output path
			// lies inside the wrapper cache folder.
			if(!wrapperPageShown || !isInSimulationCacheFolder(outputFilePath)) {
				return;
			}
			// Snapshots the manual and its actions at call time, so navigating away does not
			// change which actions process the saved file.
			final UserMaunal userMaunal = currentUserManual;
			final List<AfterDownloadAction> afterDownloadActions = userMaunal.getAfterDownloadActions();
			final SettableFuture<String> passwordFuture = SettableFuture.create();
			// Runs once the password is resolved. The download proceeds when no mask is required
			// or a password came back; a null password with a mask means the user cancelled.
			passwordFuture.addListener(new Runnable() {
				@Override
				public void run() {
					String inputPassword = null;
					try {
						inputPassword = passwordFuture.get();
					} catch (Exception e) {
						
					}
					final String password = inputPassword;
					if(maskedPassword == null || password != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								final String resourceName = resourceInfo.getTitle();
								showToastOnUIThread("开始模仿电脑下载" + resourceName, Toast.LENGTH_LONG);
								//在通知栏显示正在下载
								MainActivity.getLastCreated().showInform(
										"正在模拟电脑下载" + resourceName + "，根据您的网速可能需要几十秒到几分钟。", 
										"正在模拟电脑下载" + resourceName + "，根据您的网速可能需要几十秒到几分钟。", 
										INFORM_ID,
										DownloadActivity.class);
								GlobalExecutors.getNetIoExecutor().execute(new Runnable() {
									@Override
									public void run() {
										// Registers the task under a unique name together with a
										// stop flag that is passed to the wrapper, so others can
										// read its progress and signal it to stop.
										final WrapperDownloadListener listener = new WrapperDownloadListener(generateWrapperDownloadListenerName(resourceName));
										Wrappers.getCurrentTasks().put(listener.getName(), listener);
										final AtomicBoolean stopFlag = new AtomicBoolean(false);
										Wrappers.getCurrentStopFlags().put(listener.getName(), stopFlag);
										try {
											// Blocks this network thread until the wrapper
											// finishes. A null result ends the task with no
											// further broadcast or notice.
											final File savedFile = wrapper.download(outputFilePath,
													params, password, listener, stopFlag);
											if(savedFile != null) {
												listener.onDownloadCompleted();
												String info = resourceName + "下载完成,正在处理";
												showToastOnUIThread(info, Toast.LENGTH_SHORT);
												//在通知栏显示正在处理资源
												MainActivity.getLastCreated().showInform(
														info, 
														info, 
														INFORM_ID,
														DownloadActivity.class);
												// The store path follows the resource type: the
												// model path for models, otherwise the motion path.
												ResourceProcessors.processDownloadedAsync(savedFile, 
														resourceType == ResourceCenter.RESOURCE_TYPE_MODEL 
														? Paths.MODEL_STORE_PATH
														: Paths.MOTION_STORE_PATH, 
														resourceInfo, 
														afterDownloadActions,
														new ResourceProcessors.ProcessCompleteListener() {
															@Override
															public void onProcessCompleted(ResourceInfo resourceInfo) {
																listener.onProcessCompleted();
																String info = resourceName + "处理完成";
																showToastOnUIThread(info, Toast.LENGTH_SHORT);
																MainActivity.getLastCreated().showInform(
																		info, 
																		info, 
																		INFORM_ID,
																		DownloadActivity.class);
															}
															public void onError(ResourceInfo resourceInfo, Throwable e) {
																listener.onProcessFailed(e);
																String info = resourceName + "处理失败";
																showToastOnUIThread(info, Toast.LENGTH_SHORT);
																MainActivity.getLastCreated().showInform(
																		info, 
																		info, 
																		INFORM_ID,
																		DownloadActivity.class);
															}
														});
											}
										} catch (IOException e) {
											// Only an IOException is reported as a download
											// failure.
											listener.onDownloadFailed(e);
											String info = resourceName + "下载失败。";
											showToastOnUIThread(info, Toast.LENGTH_SHORT);
											MainActivity.getLastCreated().showInform(
													info, 
													info, 
													INFORM_ID,
													DownloadActivity.class);
										}
									}
								});
							}
						});
					}
				}
			}, GlobalExecutors.getLocalIoExecutor());
			// Resolves the password. No mask sets null and proceeds. A matching pre-entered
			// password is used directly. A mismatch only shows a toast and leaves the future
			// unset, so nothing runs. Otherwise the user is prompted.
			if(maskedPassword == null) {
				passwordFuture.set(null);
			} else {
				if(inputedPassword != null) {
					if(PasswordMasker.maskPassword(inputedPassword).equals(maskedPassword)) {
						passwordFuture.set(inputedPassword);
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(WebViewActivity.this, "密码错误，无法下载", Toast.LENGTH_SHORT).show();
							}
						});
					}
				} else {
					getUserInputPassword(maskedPassword, passwordFuture);
				}
				
			}
		}
		
		
		
		/**
		 * Cancel sets null, which abandons the download; a wrong entry shows a toast and prompts
		 * again with the same future.
		 */
		private void getUserInputPassword(final String maskedPassword, final SettableFuture<String> futureToSet) {
			final SettableFuture<String> input = getUserInput("这个下载需要密码，请输入");
			input.addListener(new Runnable(){
				@Override
				public void run() {
					String inputString = null;
					try {
						inputString = input.get();
					} catch (Exception e) {
						
					}
					if(inputString == null) {
						futureToSet.set(null);
					} else {
						if(PasswordMasker.maskPassword(inputString).equals(maskedPassword)) {
							futureToSet.set(inputString);
						} else {
							showToastOnUIThread("密码错误", Toast.LENGTH_SHORT);
							getUserInputPassword(maskedPassword, futureToSet);
						}
					}
				}
			}, GlobalExecutors.getLocalIoExecutor());
		}
		
	}
	
	
	/**
	 * 自定义的一个WebViewClient，
	 * 在应用内的WebView中打开链接，而不是用系统的浏览器
	 */
	private class DefaultWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Any link followed leaves the generated page, so the new page loses wrapper access
			// before it loads in this WebView.
			wrapperPageShown = false;
			view.loadUrl(url);
	        return true;
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// data: loads, such as generated pages and the blank placeholder, do not bump the
			// counter, so the placeholder does not cancel its own fetch; any real page start does
			// cancel it.
			if(!url.startsWith("data:")) {
				loadCount ++;
			}
			refreshed = false;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			if(refreshed) {
				refreshed = false;
			}
		}
		
	}
	
	/**
	 * 状态值通过ACTION_STATUS_CHANGE广播发出
	 */
	private class WrapperDownloadListener implements DownloadWrapper.ProgressListener {
		/**
		 * Volatile because the wrapper thread writes these while other threads read them through
		 * getPercent and getState.
		 */
		private volatile int percent = 0;
		private volatile int state = WrapperState.DOWNLOADING;
		private final String name;
		
		private WrapperDownloadListener(String name) {
			this.name = name;
		}
		
		public String getName() {
			return name;
		}

		@Override
		public void onProgressChanged(int percent) {
			this.percent = percent;
			sendDownloadProgressBroadcast(name, percent);
		}

		@Override
		public void onDownloadCompleted() {
			// A finished download moves the task to PROCESSING; processing then ends in COMPLETED
			// or PROCESS_FAILED.
			this.state = WrapperState.PROCESSING;
			sendDownloadStatusBroadcast(name, state);
		}

		@Override
		public void onProcessCompleted() {
			state = WrapperState.COMPLETED;
			sendDownloadStatusBroadcast(name, state);
		}

		@Override
		public void onDownloadFailed(Throwable t) {
			state = WrapperState.DOWNLOAD_FAILED;
			sendDownloadStatusBroadcast(name, state);
		}

		@Override
		public void onProcessFailed(Throwable t) {
			state = WrapperState.PROCESS_FAILED;
			sendDownloadStatusBroadcast(name, state);
		}

		@Override
		public void onCanceled() {
			state = WrapperState.CANCELED;
			sendDownloadStatusBroadcast(name, state);
		}

		@Override
		public int getPercent() {
			return percent;
		}

		@Override
		public int getState() {
			return state;
		}
		
	}

	private class DefaultWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Feeds the same bar that gotoStep sets to 5 during a page fetch.
			changeProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}
	}
	
	/**
	 * Sent with the task name from the listener, so receivers can match progress to an entry in
	 * the current tasks.
	 */
	private void sendDownloadProgressBroadcast(String taskName, int progress) {
		Intent intent = new Intent(ACTION_PROGRESS_CHANGE);
		intent.putExtra("name", taskName);
		intent.putExtra("progress", progress);
		sendBroadcast(intent);
	}
	
	private void sendDownloadStatusBroadcast(String taskName, int state) {
		Intent intent = new Intent(ACTION_STATUS_CHANGE);
		intent.putExtra("name", taskName);
		intent.putExtra("status", state);
		sendBroadcast(intent);
	}
	
	/**
	 * Lets callbacks on worker threads show toasts, since a Toast must be created on the UI
	 * thread.
	 */
	private void showToastOnUIThread(final String text, final int duration) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(WebViewActivity.this, text, duration).show();				
			}
		});
	}
	
	private void changeProgress(int newProgress) {
		// 100 hides the bar. Any other value shows it again if hidden and sets the progress, so a
		// 5 followed by a 100 shows and then hides it.
		if(newProgress == 100) {
			progressBar.setVisibility(View.GONE);
		} else {
			if(progressBar.getVisibility() == View.GONE) {
				progressBar.setVisibility(View.VISIBLE);
			}
			progressBar.setProgress(newProgress);
		}
	}
}
