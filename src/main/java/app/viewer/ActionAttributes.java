package app.viewer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * {@link ActionAttributes} permette di specificare alcuni attributi delle azioni associate ad una 
 * qualche operazione dell'applicativo
 * 
 */
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ActionAttributes {

	/**
	 * Indica se il metodo è effettivamente una azione
	 * 
	 * @return
	 */
	boolean isAction() default true;

	/**
	 * Valore intero utilizzato per ordinare la lista delle azioni in una interfaccia utente. Valori bassi di default
	 * fanno comparire in posizioni più alte
	 * 
	 * @return
	 */
	int guiOrderHint() default 0;

	/**
	 * Indica se l'azione supporta o no la sua associazione a combinazioni di tasti
	 * 
	 * @return
	 */
	boolean supportsKeyBinding() default true;

	/**
	 * Indica se l'azione supporta o no la sua associazione a dei bottoni nella toolbar
	 * 
	 * @return
	 */
	boolean supportsToolbarButton() default true;

	/**
	 * Indica il tipo di bottoni associato a questa azione
	 * 
	 * @return
	 */
	int assocButtonType() default 0;

}
