package kr.ac.daldator.delab.util

import scala.collection.mutable.ArrayBuffer

import org.apache.spark.rdd.RDD

/**
  * Records named points in time and prints the intervals between them
  */
class Profiler {
  // (name of the check, time in milliseconds)
  private val checks = ArrayBuffer[(String, Long)]()

  def checkTime(name: String): Unit = {
    checks += ((name, System.currentTimeMillis()))
  }

  /**
    * Runs the RDD to the end before the time is recorded
    */
  def checkTimeWithCollect[T](rdd: RDD[T], name: String): Unit = {
    rdd.collect()
    checkTime(name)
  }

  def printInterval(): Unit = {
    for (i <- 1 until checks.size) {
      println(checks(i - 1)._1 + " -> " + checks(i)._1 + ": " + (checks(i)._2 - checks(i - 1)._2) + " ms")
    }
  }
}
