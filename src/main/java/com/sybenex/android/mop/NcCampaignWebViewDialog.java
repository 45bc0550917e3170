/*
 * Translucent dialog that shows web-type campaigns one at a time as stacked layers in a
 * RelativeLayout. setCampaignStack must be called to fill it: it builds a Stack of CampaignView
 * objects, opens the top one, and attaches and preloads the next one underneath. Each view's
 * listener pops the stack on close, clears it on dismiss-all, and drives the shared progress
 * spinner on page events. When the stack runs empty, the dialog cancels itself.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.List;
import java.util.Stack;

import org.json.JSONObject;

class NcCampaignWebViewDialog extends BaseNcDialog {

  private static final String TAG = "NcCampaignWebViewDialog";

  private static final int TYPE_WEB_VIEW = 1;

  private int mCampaignTotalCount;

  private RelativeLayout mLayout;

  private Stack<CampaignView> mStack;

  /**
   * 최상위 캠페인용 알림용
   */
  private CampaignView topCampaignView;

  /**
   * 최상위 캠페인의 progress만을 UI표시여부를 결정하기 위함. 그 외는 INVISIBLE
   */
  private boolean mProgressVisible = true;

  NcCampaignWebViewDialog(final Context context) {
    super(context, android.R.style.Theme_Translucent_NoTitleBar);
    setFlagsFromParentActivity(context);
  }

  private void setFlagsFromParentActivity(Context context) {
    if (context instanceof Activity) {
      // The parent activity's window flags are added to this dialog's window. Any other kind of
      // Context leaves the window unchanged.
      int flags = ((Activity) context).getWindow().getAttributes().flags;
      this.getWindow().addFlags(flags);
    }
  }

  @Override
  protected void setupUi() {
    setDim();
  }

  @Override
  public void onBackPressed() {
    if(topCampaignView != null) {
      topCampaignView.cancelWithLog();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    getWindow().setWindowAnimations(0);
  }

  int getCampaignTotalCount() {
    return mCampaignTotalCount;
  }

  private void setDim() {
    WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
    lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    lpWindow.dimAmount = 0.5f;
    getWindow().setAttributes(lpWindow);
    // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog's window pass to the windows behind it.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
  }

  void setCampaignStack(List<JSONObject> campaigns) throws Exception {
    mStack = new Stack<>();
    // Campaigns are pushed in list order, so the last web-type entry ends up on top and is shown
    // first. Entries that fail conversion, or whose eType is not 1, are dropped. For example,
    // [A(1), B(2), C(1)] gives a stack of A then C, a count of 2, and C shown first.
    for (JSONObject j : campaigns) {
      NcJSONObject jsonObject = NcJSONObject.toNcJsonObject(j);
      if (jsonObject != null) {
        int eType = jsonObject.optInt("eType");
        if(eType == TYPE_WEB_VIEW) {
          mStack.add(createCampaignView(jsonObject));
        }
      }
    }

    // The count is taken once here and is not reduced as views are popped. With zero web campaigns
    // nothing opens and no content view is set.
    mCampaignTotalCount = mStack.size();
    LogUtils.d(TAG, "mStack campaign size : %s", mCampaignTotalCount);

    openFirstCampaignView();
  }

  private CampaignView createCampaignView(final NcJSONObject jsonObject) throws Exception {
    CampaignView c = new CampaignView(mContext);
    c.setCampaign(jsonObject);
    CampaignView.OnEventListener listener = new CampaignView.OnEventListener() {
      @Override
      public void onClose() {
        LogUtils.d(TAG, "campaignView onClose");
        stackPop();
      }

      @Override
      public void onAllDismiss() {
        LogUtils.d(TAG, "campaignView onAllDismiss");
        // Clearing the stack first sends stackPop into its empty branch, which cancels the dialog.
        mStack.removeAllElements();
        stackPop();
      }

      @Override
      public void onWebViewClientPageEvent(int webviewPageState) {
        LogUtils.d(TAG, "campaignView setOnWebViewPageStateListener : %s" ,webviewPageState);

        // 0: page started, 1: page finished
        if(webviewPageState == 0) {
          showProgressSpinner();
        }
        else if(webviewPageState == 1) {
          hideProgressSpinner();
        }
      }
    };
    c.setOnEventListener(listener);
    return c;
  }


  private void openFirstCampaignView() {
    if (mStack != null && mStack.size() > 0) {

      mLayout = new RelativeLayout(mContext);

      mProgressVisible = true;
      // Only the first view loads with spinner display enabled; stackPop turns mProgressVisible
      // off for every later view.
      topCampaignView = mStack.pop();
      topCampaignView.showView();
      mLayout.addView(topCampaignView.getRootView());
      topCampaignView.loadUrl(true);

      openNextCampaignView();

      // 위에서  addView에 의해 다 만들어지기 때문데 여기서 컨텐츠를 셋팅해준다.
      setContentView(mLayout);

    }
  }

  /**
   * pop 하고 top을 레이어를 오픈
   */
  private void stackPop() {
    if (mStack != null && mStack.size() > 0) {

      mProgressVisible = false;
      // This view was already attached and loaded by openNextCampaignView, so here it is only
      // shown while the old top's view is removed.
      CampaignView c = mStack.pop();
      c.showView();
      mLayout.removeView(topCampaignView.getRootView());
      topCampaignView = c;

      openNextCampaignView();
    } else {
      this.cancel();
    }
  }


  private void openNextCampaignView() {
    if (mStack != null && mStack.size() > 0) {
      // AddView 다 마칬도 해당 스택모델에서 peek하면 그냥 데이터가 안지워진 상태 고로 그 뷰의 Web Loading 을 할셩하면 된다..
      mLayout.addView(mStack.peek().getRootView(), 0);
      mStack.peek().loadUrl(false);
    }
  }


  private void showProgressSpinner() {
    if(mProgressVisible && mProgressSpinner != null){
      mProgressSpinner.show();
    }
  }
  private void hideProgressSpinner() {
    if(mProgressVisible && mProgressSpinner != null){
      mProgressSpinner.dismiss();
    }
  }
}
