/*
 * Shows the cached user's avatar, nickname and sex, and lets the user change each one. onResume
 * reloads the screen from the serialized user cache file, and a popup and a dialog start the sex
 * and avatar edits. A sex change goes through a request whose success writes the new value back
 * into that cache. An avatar change chains activity results: pick from the gallery or take a
 * photo, crop it to a 100x100 square, compress it into a new temp file and upload it on a
 * background thread. The handler then receives the outcome and starts a profile refresh, which
 * rewrites the cache and rebinds the image.
 */
package user.ermao.errand.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;
import org.xutils.image.ImageOptions;
import org.xutils.x;

import user.ermao.errand.R;
import user.ermao.errand.SDApplication;
import user.ermao.errand.bean.UserBean;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.PersonalHeadRequest;
import user.ermao.errand.requests.PersonalSexRequest;
import user.ermao.errand.requests.UserInfoRequest;
import user.ermao.errand.requests.model.CommonRequestModel;
import user.ermao.errand.requests.model.PersonalHeadRequestModel;
import user.ermao.errand.requests.model.PersonalSexRequestModel;
import user.ermao.errand.utils.BitmapUtils;
import user.ermao.errand.utils.Constants;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;
import user.ermao.errand.utils.HttpConnectionUtil;

public class PersonalActivity extends BaseActivity implements View.OnClickListener {
	private ImageView iv_back, iv_head;
	private View view_head, view_name, view_sex;
	private TextView tv_name, tv_sex;
	/**
	 * Full-screen sex picker built once in initView. Its three items report to this activity's
	 * onClick, and onBackPressed closes it before leaving the screen.
	 */
	private PopupWindow popupWindow;
	private View root;
	private TextView tv_pop_man, tv_pop_woman, tv_pop_other;
	/**
	 * Shared by initData and getUserInfo, so the avatar is drawn circular wherever it is bound and
	 * falls back to head_default when loading fails.
	 */
	private ImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading in onResume rather than onCreate means that returning from
		// PersonalNameActivity shows the nickname it saved to the cache.
		initData();
	}

	private UserBean userBean;

	public void initView() {
		root = findViewById(R.id.root);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);

		iv_head = (ImageView) findViewById(R.id.iv_head);
		view_head = findViewById(R.id.view_head);
		view_head.setOnClickListener(this);
		view_name = findViewById(R.id.view_name);
		view_name.setOnClickListener(this);
		view_sex = findViewById(R.id.view_sex);
		view_sex.setOnClickListener(this);

		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_sex = (TextView) findViewById(R.id.tv_sex);

		View contentView = LayoutInflater.from(this).inflate(R.layout.layout_sex_pop, null);
		popupWindow = new PopupWindow();
		popupWindow.setContentView(contentView);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		// Both dimensions match the parent, so the popup covers the whole screen and takes every
		// touch until it is dismissed.
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);

		tv_pop_man = (TextView) contentView.findViewById(R.id.tv_pop_man);
		tv_pop_man.setOnClickListener(this);
		tv_pop_woman = (TextView) contentView.findViewById(R.id.tv_pop_woman);
		tv_pop_woman.setOnClickListener(this);
		tv_pop_other = (TextView) contentView.findViewById(R.id.tv_pop_other);
		tv_pop_other.setOnClickListener(this);

		options = new ImageOptions.Builder()
				.setIgnoreGif(false)
				// 是否忽略gif图片
				.setImageScaleType(ImageView.ScaleType.FIT_XY).setUseMemCache(true).setCircular(true)// 设置圆形图片
				.setFailureDrawableId(R.mipmap.head_default)
				.build();
	}

	public void initData() {
		// When no user is cached, the views keep their layout defaults and no avatar is requested.
		userBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
		if (userBean == null)
			return;
		initSex(userBean.vi_sex);
		tv_name.setText(userBean.vi_name);

		// The cached image path is relative and is appended to a fixed host prefix.
		x.image().bind(iv_head, "https://api.app.example" + userBean.vi_img, options);
	}

	/**
	 * Codes 0, 1 and 2 are the same values the popup items pass to modifySex. Any other value
	 * leaves tv_sex showing whatever it had before.
	 */
	public void initSex(int sex) {
		switch (sex) {
		case 0:
			tv_sex.setText("男");
			break;
		case 1:
			tv_sex.setText("女");
			break;
		case 2:
			tv_sex.setText("保密");
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// The popup items are routed here too, because initView registers this activity as their
		// listener.
		switch (v.getId()) {
		case R.id.iv_back:
			onBackPressed();
			break;
		case R.id.view_head:
			userPhotoChangeAction();
			break;
		case R.id.view_name:
			Intent intent = new Intent(this, PersonalNameActivity.class);
			startActivity(intent);
			break;
		case R.id.view_sex:
			popupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
			break;
		case R.id.tv_pop_man:
			modifySex(0);
			break;
		case R.id.tv_pop_woman:
			modifySex(1);
			break;
		case R.id.tv_pop_other:
			modifySex(2);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open sex popup. Only a second press leaves the screen.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Does nothing when no user is cached, because the token comes from the cache. The callback
	 * always hides the progress dialog and the popup. Code 0 updates the label and stores the new
	 * sex. Any other code, an unreadable response or an invalid request shows the request's status
	 * message in an alert.
	 */
	private void modifySex(final int sex) {
		UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);

		if (oldUserBean != null) {
			PersonalSexRequestModel requestModel = new PersonalSexRequestModel();
			requestModel.token = oldUserBean.token;
			requestModel.vi_sex = sex;

			PersonalSexRequest request = new PersonalSexRequest(requestModel);
			showProgressDialog();
			request.setRequestHandler(new BaseRequest.RequestHandler() {

				@Override
				public void requestFinished(BaseRequest request) {
					cancelProgressDialog();
					popupWindow.dismiss();
					if (Helpers.isRequestValid(request)) {
						try {
							int code = request.getResponseObject().getInt("code");
							if (code == 0) {
								showSafeToast("性别修改成功");
								initSex(sex);
								// The cache is read again when the response arrives, so the write
								// keeps every other field as currently stored and changes only
								// vi_sex.
								UserBean userBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
								userBean.vi_sex = sex;
								FileManager.saveObject(userBean, "user_info_cache.sdf", SDApplication.context);
							} else {
								errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
										request.getErrorStatusMessage());
							}
						} catch (Exception e) {
							errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
									request.getErrorStatusMessage());
						}
					} else {
						errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
								request.getErrorStatusMessage());
					}
				}
			});
			request.executeRequest(this);
		}
	}

	/**
	 * Created by userPhotoChangeAction. loadPhotoMethod and takePhotoMethod dismiss it before
	 * handing off to another app.
	 */
	private Dialog dialog;

	/**
	 * 要申明的变量
	 */
	private TextView mChooseFromPhotosLayout;// 从图库选择
	private TextView mTakePhotoLayout;// 拍照
	private TextView tv_center;// 取消

	/**
	 * Holds the file that the next step works on. It is set to the capture file or the resolved
	 * gallery path, which cropPicture reads, and then to the crop output path, which gets
	 * compressed.
	 */
	private String mCurrentPhotoPath;

	/**
	 * The three request codes let onActivityResult tell gallery, camera and crop results apart.
	 */
	private static final int RESULT_LOAD_IMAGE = 1;
	private static final int REQUEST_TAKE_PHOTO = 2;
	private static final int REQUEST_CROP_ICON = 3;

	private void userPhotoChangeAction() {
		dialog = new Dialog(this);
		dialog.setCanceledOnTouchOutside(false);
		Window window = dialog.getWindow();
		// The title feature has to be requested before setContentView adds content to the window,
		// or the platform throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// A fully transparent background leaves only the dialog layout visible. setLayout after
		// setContentView then makes it as wide as the screen.
		window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		dialog.setContentView(R.layout.dialog_photo);
		// 设置宽度为屏宽
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		photoEdit(dialog);
		dialog.show();
	}

	private void photoEdit(final Dialog dialog) {
		mChooseFromPhotosLayout = (TextView) dialog.findViewById(R.id.tv_chooseFromPhotos);
		mTakePhotoLayout = (TextView) dialog.findViewById(R.id.tv_takePhoto);
		tv_center = (TextView) dialog.findViewById(R.id.tv_center);
		mChooseFromPhotosLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadPhotoMethod();
			}
		});
		mTakePhotoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhotoMethod();
			}
		});
		tv_center.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 点击从图库选择的方法
	 */
	private void loadPhotoMethod() {
		// The dialog is closed first so it is not still open when the picker returns.
		dialog.dismiss();
		// Create intent to Open Image applications like Gallery, Google
		// Photos
		Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Start the Intent
		startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE);
	}

	/**
	 * 点击拍照的方法
	 */
	private void takePhotoMethod() {
		dialog.dismiss();
		try {
			// Create the File where the photo should go
			photoFile = createImageFile();
			// Continue only if the File was successfully created
			 Intent intent = new Intent();
	            // 指定开启系统相机的Action
	            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
	            // 根据文件地址创建文件
	            File file = photoFile;
	            // The temp file is created before the camera starts. createImageFile also records
	            // its path in mCurrentPhotoPath, and photoFile is kept as the fallback for a
	            // camera that returns no Uri.
	            intent.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
	            // 把文件地址转换成Uri格式
	            Uri uri = Uri.fromFile(file);
	            // 设置系统相机拍摄照片完成后图片文件的存放地址
	            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
	            // If creating the file or starting the camera throws, the trace is printed and no
	            // photo is taken.
	            startActivityForResult(intent,REQUEST_TAKE_PHOTO);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 在外部缓存目录中创建拍照用的临时文件
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		File storageDir = getExternalCacheDir();
		// The prefix carries the current time in milliseconds, and createTempFile adds its own
		// unique part before ".jpg", so repeated captures do not collide.
		File image = File.createTempFile("android_" + (new Date()).getTime() + "_ermao_head", /* prefix */
				".jpg", /* suffix */
				storageDir /* directory */
		);

		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Match the request 'pic id with requestCode
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
			// 校验是否包含"/external",然后下面进行判断
			if (data.getData().getPath().startsWith("/external")) {
				// For MediaStore Uris whose path starts with "/external", the DATA column holds
				// the file path on disk.
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(data.getData(), proj, null, null, null);
				cursor.moveToFirst();
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				mCurrentPhotoPath = cursor.getString(column_index);
				cursor.close();
			} else {
				Uri uri = data.getData();
				// Other Uris that have an authority are queried for all columns. A Uri without
				// one, such as a plain file Uri, is used directly as the file path.
				if (!Helpers.isEmpty(uri.getAuthority())) {
					Cursor cursor = getContentResolver().query(uri, null, null, null, null);
					if (null != cursor) {
						// Without a file path column there is no path, and cropPicture does nothing.
						int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						// If the provider has no DATA column, getColumnIndex returns -1 and the
						// path becomes null.
						mCurrentPhotoPath = index >= 0 && cursor.moveToFirst() ? cursor.getString(index) : null;
						cursor.close();
					}
				} else {
					mCurrentPhotoPath = data.getData().getPath();
				}
			}
			// cropPicture does nothing when the path is null, so an unresolved pick ends the flow
			// quietly.
			cropPicture();
		} else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
			if (data != null && data.getData() != null) {
				// getPath returns "" when the Uri cannot be resolved, so the isEmpty check below
				// then falls back to the file made before capture.
				mCurrentPhotoPath = getPath(data.getData());
			}
			if (Helpers.isEmpty(mCurrentPhotoPath) && photoFile != null) {
				mCurrentPhotoPath = photoFile.getPath();
			}
			if (!Helpers.isEmpty(mCurrentPhotoPath))
				cropPicture();
		}

		// This is a separate if rather than an else-if, but the request codes differ, so at most
		// one branch runs per result.
		if (requestCode == REQUEST_CROP_ICON && resultCode == RESULT_OK) {
			if (data != null) {
				// 上传头像
				mCurrentPhotoPath = uritempFile.getEncodedPath();
				try {
					newImageFile = createNewImageFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A fresh temp file is the compression target, so the fixed crop file can be
				// overwritten by the next crop.
				newImageFilePath = newImageFile.getPath();
				// 压缩图片
				BitmapUtils.compressPicture(mCurrentPhotoPath, newImageFilePath);
				fileName = Helpers.getFileName(newImageFilePath) + ".jpg";
				// The compressed file goes to the File overload, which posts it from a background
				// thread.
				uploadHead(newImageFile);
			} else {
				errorAlert(getString(R.string.error_text), "获取照片出现了未知问题");
			}
		}

	}

	File photoFile = null;

	/**
	 * The crop output location is one fixed small.jpg at the external storage root, so every crop
	 * overwrites it.
	 */
	private Uri uritempFile;

	/**
	 * 裁剪图片方法实现
	 */
	private void cropPicture() {
		if (mCurrentPhotoPath != null) {
			File file = new File(mCurrentPhotoPath);
			Uri uri = Uri.fromFile(file);
			try {
				// Not every device handles this crop action. A missing handler is caught below and
				// reported with a toast.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(uri, "image/*");
				// 下面这个crop=true是设置在开启的Intent中设置显示的view可以剪裁
				intent.putExtra("crop", "true");
				// aspectX aspectY 是宽高的比例
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				// outputX outputY 是裁剪图片宽高
				intent.putExtra("outputX", DEFAULT_WIDTH);
				intent.putExtra("outputY", DEFAULT_HEIGHT);
				// With return-data false the cropped image is written to the EXTRA_OUTPUT file
				// instead of coming back as a bitmap in the result Intent.
				intent.putExtra("return-data", false);
				uritempFile = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath()
						+ "/small.jpg");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);
				intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
				startActivityForResult(intent, REQUEST_CROP_ICON);
			} catch (ActivityNotFoundException anfe) {
				String errorMessage = "Your device doesn't support the crop action!";
				Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	/**
	 * Together with the 1:1 aspect extras, the crop output is a 100x100 square.
	 */
	private static final int DEFAULT_WIDTH = 100;// 头像显示宽度
	private static final int DEFAULT_HEIGHT = 100;// 头像显示高度

	/**
	 * Resolves a Uri to a file path through the DATA column. It returns "" when the query yields
	 * no cursor or any step throws, and the cursor is closed in every case.
	 */
	private String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		String path = "";
		try {
			cursor = SDApplication.getAppContext().getContentResolver()
					.query(uri, projection, null, null, null);
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
			}
		} catch (Exception ex) {// 出错时返回已获取到的路径
		} finally {
			if (null != cursor)
				cursor.close();
		}

		return path;

	}

	private File newImageFile;
	private String newImageFilePath;
	private String fileName;

	/**
	 * Uses the same naming as createImageFile but does not touch mCurrentPhotoPath, so the crop
	 * source path stays as it is.
	 */
	private File createNewImageFile() throws IOException {
		// Create an image file name
		File storageDir = getExternalCacheDir();
		File images = File.createTempFile("android_" + (new Date()).getTime() + "_ermao_head", /* prefix */
				".jpg", /* suffix */
				storageDir /* directory */
		);
		return images;
	}

	/**
	 * The buffer is sized by available() and filled with one read. Base64.DEFAULT
	 * wraps the output with line breaks.
	 */
	public static String getImageStr(String imgFile) {// 图片路径
		// 将图片文件转化为字节数组字符串，并对其进行Base64编码处理
		byte[] data = null;
		try {
			InputStream in = new FileInputStream(imgFile);
			data = new byte[in.available()];
			in.read(data);
			in.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return new String(Base64.encode(data, Base64.DEFAULT));

	}

	/**
	 * The multipart post blocks, so it runs off the main thread. Only the outcome crosses back,
	 * through handler. Nothing is sent when no user is cached, and an exception sends no message,
	 * so the user sees no toast in either case.
	 */
	private void uploadHead(final File file) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				final UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf",
						SDApplication.context);
				if (oldUserBean == null)
					return;
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("token", oldUserBean.token);
				String url = Constants.SERVER_URL + "/vip/modifyVipImg";
				try {
					// The file is posted together with the token field. HTTP status 200 sends
					// message 291, and any other status sends 292.
					int result = HttpConnectionUtil.doPostPicture(url, map, file);
					if (result == 200) {
						handler.sendEmptyMessage(291);
					} else {
						handler.sendEmptyMessage(292);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}).start();
	}

	/**
	 * The handler is built while the activity is constructed on the main thread, so handleMessage
	 * runs there and can show toasts.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 291) {
				showSafeToast("头像修改成功");
				// After a successful upload the profile is fetched again to get the new image path
				// from the server.
				getUserInfo();
			} else if (msg.what == 292) {
				showSafeToast("请检查网络");
			}

		}
	};

	/**
	 * Sends an image string together with the token through a request. Success shows nothing,
	 * while a nonzero code, an unreadable response or an invalid request shows an error alert.
	 */
	private void uploadHead(String vi_img) {
		UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);

		if (oldUserBean != null) {
			PersonalHeadRequestModel requestModel = new PersonalHeadRequestModel();
			requestModel.token = oldUserBean.token;
			requestModel.vi_img = vi_img;

			PersonalHeadRequest request = new PersonalHeadRequest(requestModel);
			showProgressDialog();
			request.setRequestHandler(new BaseRequest.RequestHandler() {

				@Override
				public void requestFinished(BaseRequest request) {
					cancelProgressDialog();
					if (Helpers.isRequestValid(request)) {
						try {
							int code = request.getResponseObject().getInt("code");
							if (code != 0) {
								errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
										request.getErrorStatusMessage());
							}
						} catch (Exception e) {
							errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
									request.getErrorStatusMessage());
						}
					} else {
						errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
								request.getErrorStatusMessage());
					}
				}
			});
			request.executeRequest(this);
		}
	}

	/**
	 * Runs with no progress dialog and ignores every failure. On code 0 it copies five profile
	 * fields into the cache, binds the avatar again and saves.
	 */
	private void getUserInfo() {
		UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
		if (oldUserBean != null) {
			CommonRequestModel requestModel = new CommonRequestModel();
			requestModel.token = oldUserBean.token;

			UserInfoRequest request = new UserInfoRequest(requestModel);
			request.setRequestHandler(new BaseRequest.RequestHandler() {
				@Override
				public void requestFinished(BaseRequest request) {
					if (Helpers.isRequestValid(request)) {
						try {
							int code = request.getResponseObject().getInt("code");
							if (code == 0) {
								JSONObject data = request.getResponseObject().optJSONObject("data");

								UserBean userBean = (UserBean) FileManager.getObject("user_info_cache.sdf",
										SDApplication.context);
								// optString gives "" for a missing key, so a field the server
								// leaves out replaces its cached value with an empty string.
								userBean.vi_mobile = data.optString("vi_mobile");
								userBean.vi_name = data.optString("vi_name");
								userBean.vi_img = data.optString("vi_img");
								userBean.vl_name = data.optString("vl_name");
								userBean.vi_last_money = data.optString("vi_last_money");

								x.image()
										.bind(iv_head, "https://api.app.example" + userBean.vi_img, options);

								FileManager.saveObject(userBean, "user_info_cache.sdf", SDApplication.context);
							}
						} catch (Exception e) {
						}
					}
				}
			});
			// The request runs with the application context rather than this activity.
			request.executeRequest(SDApplication.context);
		}
	}
}
