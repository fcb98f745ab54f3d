package uk.brinerix.template.widgets.utils

import android.util.Log
import java.lang.reflect.InvocationTargetException
import java.util.Locale

/**
 * Object utils
 *	
 * This handle and edit class properties that
 * were not accessible 
 *	
 * @property TAG String: utility tag
 *	
 * @method hasProperty: check if the given property name is an objet property
 * @method getString: return the String that match the given property name
 * @method getInt: return the Integer that match the given property name
 * @method getArrayList: return the ArrayList<Any> that match the given property name
 * @method setArrayList: set a given ArrayList<Any> to the given Object
 * @method getObject: return the Object that match the given property name
 * @method getHashMap: return the HashMap<String, String> that match the given property name
 * @method getBoolean: return the Boolean that match the given property name
 * @method getBooleanFromMethod: return the Boolean that match the given method name
 * @method setBoolean: set a given boolean to the given object
 * @method setString: set a given string to the given object
 * @method getFloat: return the Float that match the given property name
 * @method setInt: set a given Integer to the given Object
 * @method getLong: return the Long that match the given property name
 *	
 */
object ObjectUtils {

    /**Utility tag*/
    val TAG: String = "ObjectUtils"

    /**check if the given property name is an objet property*/
    @JvmStatic fun hasProperty(o: Any, propertyName: String): Boolean {
        val clazz  = o.javaClass
        // Guards the [0] and substring below, which would throw on an empty name.
        if(propertyName.isEmpty()) return false
        // The whole name is uppercased and only its first character kept, so "title" gives
        // "getTitle", using locale-independent case rules. Only public methods count,
        // inherited ones included, so a getter starting with "is" never matches.
        val getter = "get${propertyName.uppercase(Locale.ROOT)[0]}${propertyName.substring(1)}"
        return clazz.methods.firstOrNull { it.name.compareTo(getter) ==0 } != null
    }

    /**@return the String that match the given property name*/
    @JvmStatic fun getString(mObject: Any?, attribute: String?) : String  {
        var o = ""
        if (mObject != null && attribute != null && hasProperty(mObject, attribute)){
            val clazz = mObject.javaClass
            try {
                // getDeclaredField searches only the runtime class itself, so a field declared in
                // a superclass passes the getter check but ends here, leaving the default "".
                val field = clazz.getDeclaredField(attribute)
                field.isAccessible = true
                try {
                    // A null or non-String value is not caught here and propagates to the caller.
                    o = field.get(mObject) as String
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            }
        }
        return o
    }

    /**@return the Integer that match the given property name*/
    @JvmStatic fun getInt(mObject: Any, attribute: String?) : Int  {
        var o = 0
        if(attribute != null && hasProperty(mObject, attribute)){
            val clazz = mObject.javaClass
            try {
                val field = clazz.getDeclaredField(attribute)
                field.isAccessible = true
                try {
                    // field.get boxes a primitive int, so the cast works for int fields; 0 comes
                    // back both for a missing field and a stored 0.
                    o = field.get(mObject) as Int
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            }
        }
        return o
    }

    /**@return the Long that match the given property name*/
    @JvmStatic fun getLong(mObject: Any, attribute: String?) : Long  {
        var o = 0L
        if(attribute != null && hasProperty(mObject, attribute)){
            val clazz = mObject.javaClass
            try {
                val field = clazz.getDeclaredField(attribute)
                field.isAccessible = true
                try {
                    o = field.get(mObject) as Long
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            }
        }
        return o
    }

    /**@return the Float that match the given property name*/
    @JvmStatic fun getFloat(mObject: Any, attribute: String?) : Float  {
        var o = 0f
        if(attribute != null && hasProperty(mObject, attribute)){
            val clazz = mObject.javaClass
            try {
                val field = clazz.getDeclaredField(attribute)
                field.isAccessible = true
                try {
                    o = field.get(mObject) as Float
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            }
        }
        return o
    }

    /**@return the ArrayList<Any> that match the given property name*/
    @JvmStatic fun getArrayList(mObject: Any, attribute: String?) : ArrayList<Any>  {
        var o: ArrayList<Any> = ArrayList<Any>()

        if(attribute != null && hasProperty(mObject, attribute)){
            val clazz = mObject.javaClass
            try {
                val field = clazz.getDeclaredField(attribute)
                field.isAccessible = true
                try {
                    val result = field.get(mObject)
                    if (result is ArrayList<*>) {
                        // This is a shallow copy, so adding or removing items never touches the
                        // object's list. Any other collection type leaves the empty default.
                        o = ArrayList(result)
                    }
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            }
        }

        return o
    }

    /**set a given ArrayList<Any> to the given Object*/
    @JvmStatic fun setArrayList(mObject: Any, attribute: String?, fieldValue: Any?) : Boolean {
        // Unlike the getters, this needs no getter and walks the superclass chain, writing to the
        // first class that declares the field.
        var clazz: Class<*>? = mObject.javaClass
        while (clazz != null && attribute != null) {
            try {
                val field = clazz.getDeclaredField(attribute)
                field.isAccessible = true
                field[mObject] = fieldValue
                return true
            } catch (e: NoSuchFieldException) {
                clazz = clazz.superclass
            } catch (e: Exception) {
                // Any other failure, such as a value of the wrong type, is rethrown wrapped rather
                // than swallowed.
                throw IllegalStateException(e)
            }
        }
        // Reached when attribute is null or no class in the chain declares the field.
        return false
    }

    /**@return the Object that match the given property name*/
    @JvmStatic fun getObject(mObject: Any?, attribute: String?) : Any?  {
        var o: Any? = null
        if (mObject != null && attribute != null && hasProperty(mObject, attribute)){
            val clazz = mObject.javaClass
            try {
                val field = clazz.getDeclaredField(attribute)
                field.isAccessible = true
                try {
                    // A null result means either a null field or no readable field, and callers
                    // cannot tell these apart.
                    o = field[mObject]
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            }
        }
        return o
    }

    /**@return the HashMap<String, String> that match the given property name*/
    @JvmStatic fun getHashMap(mObject: Any, attribute: String?) : HashMap<String, String> {
        var o = HashMap<String, String>()
        if(attribute != null && hasProperty(mObject, attribute)){
            val clazz = mObject.javaClass
            try {
                val field = clazz.getDeclaredField(attribute)
                field.isAccessible = true
                try {
                    // Only the HashMap type is checked at runtime. Keys or values of other types
                    // fail later, where they are read as String.
                    o = field.get(mObject) as HashMap<String, String>
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            }
        }
        return o
    }

    /**@return the Boolean that match the given property name*/
    @JvmStatic fun getBoolean(mObject: Any, attribute: String?) : Boolean  {
        if(attribute != null && hasProperty(mObject, attribute)){
            val clazz = mObject.javaClass
            try {
                val field = clazz.getDeclaredField(attribute)
                field.isAccessible = true
                try {
                    return field.get(mObject) as Boolean
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            }
        }
        // Reached for every miss, including a null attribute or a failed getter check.
        Log.w(ObjectUtils.TAG, "no field '$attribute' was found. Some layout issues may occur")
        return false
    }

    /**@return the Boolean that match the given method name*/
    @JvmStatic fun getBooleanFromMethod(mObject: Any, methodName: String) : Boolean  {
        val clazz = mObject.javaClass
        try {
            // Only a no-argument method declared on the runtime class itself is found.
            val method = clazz.getDeclaredMethod(methodName)
            method.isAccessible = true
            return method.invoke(mObject) as Boolean
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }
        Log.w(ObjectUtils.TAG, "no method '$methodName' was found. Some layout issues may occur")
        return false
    }

    /**set a given boolean to the given object*/
    @JvmStatic fun setBoolean(mObject: Any, attribute: String?, value: Boolean) {
        // When the getter check fails, nothing is set and nothing is logged.
        if(attribute != null && hasProperty(mObject, attribute)){
            val clazz = mObject.javaClass
            try {
                val field = clazz.getDeclaredField(attribute)
                field.isAccessible = true
                try {
                    // setBoolean needs a primitive boolean field. A boxed Boolean? field throws
                    // IllegalArgumentException, which is not caught here.
                    field.setBoolean(mObject, value)
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                    Log.w(ObjectUtils.TAG, "no field '$attribute' was found. Some layout issues may occur")
                }
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
                Log.w(ObjectUtils.TAG, "no field '$attribute' was found. Some layout issues may occur")
            }
        }
    }

    /**set a given string to the given object*/
    @JvmStatic fun setString(mObject: Any, attribute: String?, value: String?) {
        if(attribute != null && hasProperty(mObject, attribute)){
            val clazz = mObject.javaClass
            try {
                val field = clazz.getDeclaredField(attribute)
                field.isAccessible = true
                try {
                    // A null value is allowed and clears the field.
                    field[mObject] = value
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                    Log.w(ObjectUtils.TAG, "no field '$attribute' was found. Some layout issues may occur")
                }
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
                Log.w(ObjectUtils.TAG, "no field '$attribute' was found. Some layout issues may occur")
            }
        }
    }

    /**set a given Integer to the given Object*/
    @JvmStatic fun setInt(mObject: Any, attribute: String?, value: Int) {
        if(attribute != null && hasProperty(mObject, attribute)){
            val clazz = mObject.javaClass
            try {
                val field = clazz.getDeclaredField(attribute)
                field.isAccessible = true
                try {
                    // As with setBoolean, the field must be a primitive int.
                    field.setInt(mObject, value)
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                    Log.w( ObjectUtils.TAG, "no field '$attribute' was found. Some layout issues may occur")
                }
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
                Log.w(ObjectUtils.TAG, "no field '$attribute' was found. Some layout issues may occur")
            }
        }
    }



}
