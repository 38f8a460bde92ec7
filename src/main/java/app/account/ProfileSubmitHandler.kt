/*
 * Whatever the result, ends the flow once the profile counts as filled, and otherwise rebuilds the
 * profile form.
 */
package app.account

import app.account2.AccountManager
import com.eldabex.api.ApiResult

class ProfileSubmitHandler(private val owner:UserFormFragment):(ApiResult)->Unit{
  override fun invoke(result:ApiResult) {
    if(AccountManager.instance.filledProfile){
      owner.finishFlow()
    }else{
      UserFormFragment.buildForm(owner)
    }
  }

}
