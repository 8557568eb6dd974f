/*
 * Creates the four screen view models, each given the same container repository. The match is on
 * the exact class, so any other class, subclasses included, throws IllegalArgumentException. The
 * unchecked cast holds because each branch builds the class it matched.
 */
package id.torledex.exam.di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import id.torledex.exam.ui.exam.ExamViewModel
import id.torledex.exam.ui.home.ExamHomeViewModel
import id.torledex.exam.ui.login.LoginViewModel
import id.torledex.exam.ui.setup.SetupViewModel

class AppViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        SetupViewModel::class.java -> SetupViewModel(container.repository)
        LoginViewModel::class.java -> LoginViewModel(container.repository)
        ExamHomeViewModel::class.java -> ExamHomeViewModel(container.repository)
        ExamViewModel::class.java -> ExamViewModel(container.repository)
        else -> throw IllegalArgumentException("Unknown view model ${modelClass.name}")
    } as T
}
